/*
 * Holds one signaling event: a type, usually one of the constants below, the callee, and an
 * optional payload.
 */
package cube.media;

public class SignalingEvent {

    public final static String INVITE = "invite";

    public final static String INCALL = "incall";

    public final static String RINGING = "ringing";

    public final static String END = "end";

    public final static String CANDIDATE = "candidate";

    private String type;

    private String callee;

    private Object data;

    /**
     * data stays null with this constructor.
     */
    public SignalingEvent(String type, String callee) {
        this.type = type;
        this.callee = callee;
    }

    public SignalingEvent(String type, String callee, Object data) {
        this.type = type;
        this.callee = callee;
        this.data = data;
    }

    public String getType() {
        return this.type;
    }

    public String getCallee() {
        return this.callee;
    }

    public Object getData() {
        return this.data;
    }
}
