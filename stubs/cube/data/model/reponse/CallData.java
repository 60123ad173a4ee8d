// Stand-in for the SDK engine's signalling data: the peer, its SDP and the ICE servers it sent.
package cube.data.model.reponse;

import cube.impl.license.CubeLicense;
import cube.service.user.model.User;

import java.util.List;

public class CallData {

    public CallUser user;
    public String sdp;
    public List<CubeLicense.ICEServer> ices;

    public static class CallUser extends User {

        public CallUser(String cubeId) {
            super(cubeId);
        }
    }
}
