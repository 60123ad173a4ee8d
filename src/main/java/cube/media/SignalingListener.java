/*
 * Callbacks through which a SignalingWorker reports call progress. SignalingAgent implements them
 * to receive events from its SSP and SIP workers and re-sends them to its own listeners.
 * SignalingAdapter gives empty defaults for all of them except onReverseCall and onAnotherCall.
 */
package cube.media;

import cube.data.model.reponse.MEDIA_OPERATE;
import cube.service.call.CallAction;
import cube.service.call.CallDirection;
import cube.service.common.model.CubeError;

import org.json.JSONObject;

/**
 * 信令事件监听
 */
public interface SignalingListener {

    public void onStarted(SignalingWorker worker);

    public void onStopped(SignalingWorker worker);

    public void onInvite(SignalingWorker worker, CallDirection callDirection, String peer, String sdp);

    public void onRinging(SignalingWorker worker, String peer);

    public void onInCall(SignalingWorker worker, CallDirection callDirection, String peer, String sdp);

    public void onReverseCall(SignalingWorker worker, String peer, String sdp);

    public void onAnotherCall(SignalingWorker worker, String peer, String phone, boolean hasVideo);

    public void onEnd(SignalingWorker worker, String peer, CallAction action);

    public void onProgress(SignalingWorker worker, String peer);

    public void onSignalingFailed(SignalingWorker worker, String peer, CubeError error);

    /**
     * SignalingAgent forwards this only to its SSP listeners.
     */
    public void onCandidate(SignalingWorker worker, String peer, JSONObject iceCandidate);

    public void onMediaConsult(SignalingWorker worker, String peer, MEDIA_OPERATE mOperate);
}
