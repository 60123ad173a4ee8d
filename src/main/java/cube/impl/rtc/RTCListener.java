package cube.impl.rtc;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * WebRTC-layer events. RTCService implements this, and its singleton is kept in the static
 * listener list.
 */
public interface RTCListener {

    /**
     * RTC 打开。
     */
    void onRtcOpened();

    /**
     * RTC 关闭。
     */
    void onRtcClosed();

    /**
     * 当本地生成 offer 的 SDP 时触发。
     */
    void onSdpOffer(String sdp);

    /**
     * 当本地生成 answer 的 SDP 时触发。
     */
    void onSdpAnswer(String sdp);

    /**
     * 当 WebRTC 生成新的 ICE Candidate 后触发。
     * @param can ICE Candidate 。
     */
    void onCandidateCreated(JSONObject can);

    /**
     * 当 ICE Candidates 被移除时触发。
     * @param candidates 已被移除的候选列表。
     */
    void onCandidatesRemoved(List<JSONObject> candidates);

    /**
     * 当 ICE Candidate 收集完成后触发。
     */
    void onCandidateCompleted();

    /**
     * 当连接时触发。
     */
    void onConnected();

    /**
     * 当连接断开时触发。
     */
    void onDisconnected();

    /**
     * Periodic statistics report. The dict maps each stat name to its value as a string.
     */
    void onRtcStatsReady(String type, String id, Map<String, String> dict);

    /**
     * 当 WebRTC 出错时触发。
     */
    void onRtcError(String error);
}
