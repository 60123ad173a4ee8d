package cube.media;

import cube.data.model.reponse.MEDIA_OPERATE;
import cube.impl.rtc.RTCListener;
import cube.service.call.CallAction;
import cube.service.call.CallDirection;
import cube.service.common.model.CubeError;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Bridges RTC and signaling events for one call. Every callback is a no-op except onInvite,
 * onRinging, onInCall, onEnd, onProgress and onSignalingFailed, which each subclass must
 * implement.
 */
public abstract class CallAdapter implements RTCListener, SignalingListener {

    /**
     * RTC 通道已打开。
     */
    @Override
    public void onRtcOpened() {}

    /**
     * RTC 通道已关闭。
     */
    @Override
    public void onRtcClosed() {}

    /**
     * 接收到 SDP 发起请求。
     */
    @Override
    public void onSdpOffer(String sdp) {}

    /**
     * 接收到 SDP 响应。
     */
    @Override
    public void onSdpAnswer(String sdp) {}

    /**
     * 获取到 ICE 候选人。
     */
    @Override
    public void onCandidateCreated(JSONObject candidate) {}

    /**
     * ICE 候选人移除。
     */
    @Override
    public void onCandidatesRemoved(List<JSONObject> candidates) {}

    /**
     * ICE 候选人收集完成。
     */
    @Override
    public void onCandidateCompleted() {}

    /**
     * RTC 通道连接成功。
     */
    @Override
    public void onConnected() {}

    /**
     * RTC 通道断开连接。
     */
    @Override
    public void onDisconnected() {}

    /**
     * 状态数据采集
     * @param type   类型
     * @param id     标识
     * @param states 状态
     */
    @Override
    public void onRtcStatsReady(String type, String id, Map<String, String> states) {}

    /**
     * RTC 通道发生错误。
     */
    @Override
    public void onRtcError(String description) {}

    /**
     * 信令工作线程已经启动。
     */
    @Override
    public void onStarted(SignalingWorker worker) {}

    /**
     * 信令工作线程已经停止。
     */
    @Override
    public void onStopped(SignalingWorker worker) {}

    /**
     * 接收到 INVITE 信令时触发。
     */
    @Override
    public abstract void onInvite(SignalingWorker worker, CallDirection direction, String callerId, String sdp);

    /**
     * 信令流程进入响铃阶段时触发。
     *
     * @param calleeId 被叫 ID 。
     */
    @Override
    public abstract void onRinging(SignalingWorker worker, String calleeId);

    /**
     * 信令流程进入通话阶段时触发。
     */
    @Override
    public abstract void onInCall(SignalingWorker worker, CallDirection direction, String callerId, String sdp);

    /**
     * Empty by default, so a further call reported during signaling has no effect unless a
     * subclass overrides this.
     */
    @Override
    public void onAnotherCall(SignalingWorker worker, String caller, String displayname, boolean isVideo) {}

    /**
     * 信令流程结束时触发。
     *
     * @param callerId 主叫 ID 。
     */
    @Override
    public abstract void onEnd(SignalingWorker worker, String callerId, CallAction action);

    /**
     * 信令状态提示。
     *
     * @param peer 对端 ID 。
     */
    @Override
    public abstract void onProgress(SignalingWorker worker, String peer);

    /**
     * 信令流程发生错误时触发。
     *
     * @param caller 主叫 ID 。
     */
    @Override
    public abstract void onSignalingFailed(SignalingWorker worker, String caller, CubeError error);

    /**
     * Empty by default, so ICE candidates received through signaling are not passed anywhere
     * unless a subclass overrides this.
     */
    @Override
    public void onCandidate(SignalingWorker worker, String calleeNumber, JSONObject candidate) {}

    /**
     * Empty by default; media operation requests are ignored unless overridden.
     */
    @Override
    public void onMediaConsult(SignalingWorker worker, String calleeNumber, MEDIA_OPERATE mOperate) {}

    /**
     * Empty by default; the SDP carried with a reverse call is not handled unless overridden.
     */
    @Override
    public void onReverseCall(SignalingWorker worker, String calleeNumber, String sdp) {}
}
