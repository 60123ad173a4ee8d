/*
 * Protocol choice that SignalingAgent reports to ModeChangeListener on a mode change.
 */
package cube.media;

/**
 * 信令模式
 */
public enum SignalingMode {
    /**
     * SIP信令
     */
    SIP,
    SSP
}
