/*
 * Callback that SignalingAgent calls with the new signaling mode after a mode change.
 */
package cube.media;

public interface ModeChangeListener {

    void onModeChanged(SignalingMode mode);

}
