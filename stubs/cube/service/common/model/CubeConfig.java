// Stand-in for the SDK engine's settings, the signalling server's address among them.
package cube.service.common.model;

public class CubeConfig {

    public String serverHost = "localhost";
    public int serverPort = 7000;
    public String audioCodec = "opus";
    public boolean debug = false;

    public String getAudioCodec() {
        return audioCodec;
    }

    public boolean isDebug() {
        return debug;
    }
}
