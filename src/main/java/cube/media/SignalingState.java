/*
 * Call progress that SignalingAgent keeps per protocol; None means idle.
 */
package cube.media;

/**
 * 信令状态
 */
public enum  SignalingState {

    None,

    Invite,

    Ringing,

    InCall,

    Reverse,

    End

}
