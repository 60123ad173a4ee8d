package cube.impl.rtc;

/**
 * Receives remote video frame-rate reports, plus warnings when the frame rate drops below target
 * and attempts to recover.
 */
public interface MediaCallback {

    /**
     * 当收到远端视频帧率数据时触发。
     *
     * @param streamId 流 ID 。
     * @param framerate 帧率。
     * @param width 视频宽度。
     * @param height 视频高度。
     */
    void onRemoteVideoFPS(int streamId, int framerate, int width, int height);

    /**
     * 当帧率低于预警阈值时触发。
     *
     * @param currentFps 当前帧率。
     * @param targetFps 目标帧率。
     * @param reportedCount 触发预警的次数。
     */
    void onFrameRateWarning(int currentFps, int targetFps, int reportedCount);

    /**
     * 当尝试从帧率恢复慢的状态恢复时触发。
     *
     * @param currentFps 当前帧率。
     * @param targetFps 目标帧率。
     * @param recoverCount 本次帧率慢的状态下尝试恢复设置的次数。
     */
    void onFrameRateRecovering(int currentFps, int targetFps, int recoverCount);
}
