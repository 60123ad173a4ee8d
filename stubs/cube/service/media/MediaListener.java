// Stand-in for the SDK engine's media callbacks, which an app implements.
package cube.service.media;

import cube.service.common.model.CubeError;

import java.io.File;

public interface MediaListener {

    void onRecordStarted(MediaRecordType type, long timestamp);

    void onRecordVolumeChange(MediaRecordType type, int volume);

    void onRecordStopped(MediaRecordType type, File file, long duration, long timestamp);

    void onRecordDiscarded(MediaRecordType type);

    void onTakeCapturePicture(MediaRecordType type, File file);

    void onCameraSwitched(MediaRecordType type, int index);

    void onMediaFailed(CubeError error);

    void onVideoOpen();

    void onVideoClose();

    void onRemoteVideoFPS(MediaService service, int streamId, int framerate, int width, int height);

    void onFrameRateWarning(MediaService service, int currentFps, int targetFps, int reportedCount);

    void onFrameRateRecovering(MediaService service, int currentFps, int targetFps, int recoverCount);

    void onMediaQuality(MediaQuality quality);

    void onSpeakerChange(boolean headsetConnected, boolean speakerOn);
}
