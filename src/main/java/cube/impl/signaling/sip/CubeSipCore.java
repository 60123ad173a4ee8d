/*
 * Contract for a SIP signaling engine. A caller initializes it with a listener, user and server
 * settings, starts the core, and registers. It then sends invites, answers and terminations.
 * Operations return int results, and the state getters return the codes defined in the nested
 * classes.
 */
package cube.impl.signaling.sip;

public interface CubeSipCore {

    void init(CubeSipCoreListener listener, String userName, int userPort, String channel, int serverPort, String serverName);

    void init(CubeSipCoreListener listener, String userName, int userPort, String channel, int serverPort, String serverName, String certPath, String keyPath);

    void destroy();

    int startCore();

    int stopCore();

    int register(String channel, String targetUrl);

    int unregister();

    int sendInvite(String destination, String sdp);

    int sendAnswer(String sdp);

    int sendTerminate();

    int refreshRegister();

    int sendMessage(String message);

    int getRegistrationState();

    int getCallStatus();

    int getCallDirection();

    int getStateCode();

    String getCalleeNumber();

    String getRemoteSDP();

    String getLocalSDP();

    class TransportType{

        /**
         * UDP 传输类型。
         */
        public static final String TRANSPORT_UDP = "udp";

        /**
         * TCP 传输类型。
         */
        public static final String TRANSPORT_TCP = "tcp";

        /**
         * TLS 传输类型。
         */
        public static final String TRANSPORT_TLS = "tls";

    }

    /**
     * Codes returned by getRegistrationState.
     */
    class RegistrationState {

        public static final int REGISTRATION_NONE = 0;
        public static final int REGISTRATION_PROGRESS = 1;
        public static final int REGISTRATION_OK = 2;
        public static final int REGISTRATION_CLEARED = 3;
        public static final int REGISTRATION_FAILED = 4;
    }

    /**
     * Codes returned by getCallStatus, from the initial invite through ringing and in-call to end
     * or failure.
     */
    class CallStatus {

        public static final int CALLSTATE_INVITE = 0;
        public static final int CALLSTATE_RING = 1;
        public static final int CALLSTATE_INPROGRESS = 2;
        public static final int CALLSTATE_INCALL = 3;
        public static final int CALLSTATE_END = 4;
        public static final int CALLSTATE_FAILED = 5;

    }

    /**
     * Codes returned by getCallDirection; these are plain ints, apart from the
     * cube.service.call.CallDirection enum that RTCService uses.
     */
    class CallDirection {

        public static final int NONE = 0;
        public static final int INCOMING = 1;
        public static final int OUTGOING = 2;

    }
}
