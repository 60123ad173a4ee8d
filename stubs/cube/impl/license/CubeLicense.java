// Stand-in for the SDK engine's licence: the ICE servers it grants. It checks nothing.
package cube.impl.license;

import java.util.ArrayList;
import java.util.List;

public class CubeLicense {

    public List<ICEServer> iceServers = new ArrayList<>();

    public List<ICEServer> getIceServers() {
        return iceServers;
    }

    public static class ICEServer {

        public String host;
        public int port;
        public String username;
        public String password;

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }

        public String getUsername() {
            return username;
        }

        public String getPassword() {
            return password;
        }
    }
}
