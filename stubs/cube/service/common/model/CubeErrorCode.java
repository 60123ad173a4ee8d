// Stand-in for the SDK engine's error codes; SIP status codes map onto the ones that share them.
package cube.service.common.model;

public enum CubeErrorCode {
    Unauthorized(401),
    CallTimeout(408),
    AnswerTimeout(480),
    AlreadyInCalling(486),
    TransportError(503),
    NetworkNotReachable(1001),
    UnRegister(1002),
    WorkerStateException(1003),
    TerminateTimeout(1004),
    VoiceClipTooShort(1101),
    VideoClipTooShort(1102);

    public final int code;

    CubeErrorCode(int code) {
        this.code = code;
    }

    public static CubeErrorCode convert(int code) {
        for (CubeErrorCode value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        return null;
    }
}
