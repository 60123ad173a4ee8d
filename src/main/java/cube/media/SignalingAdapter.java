/*
 * Gives SignalingListener implementors empty defaults for ten of its callbacks, so they override
 * only the ones they need. onReverseCall and onAnotherCall have no default, so a concrete subclass
 * must still implement both.
 */
package cube.media;

import cube.data.model.reponse.MEDIA_OPERATE;
import cube.service.call.CallAction;
import cube.service.call.CallDirection;
import cube.service.common.model.CubeError;

import org.json.JSONObject;

public abstract class SignalingAdapter implements SignalingListener {

    @Override
    public void onStarted(SignalingWorker worker) {

    }

    @Override
    public void onStopped(SignalingWorker worker) {

    }

    @Override
    public void onInvite(SignalingWorker worker, CallDirection callDirection, String peer, String sdp) {

    }

    @Override
    public void onRinging(SignalingWorker worker, String peer) {

    }

    @Override
    public void onInCall(SignalingWorker worker, CallDirection callDirection, String peer, String sdp) {

    }

    @Override
    public void onEnd(SignalingWorker worker, String peer, CallAction action) {

    }

    @Override
    public void onProgress(SignalingWorker worker, String peer) {

    }

    @Override
    public void onSignalingFailed(SignalingWorker worker, String peer, CubeError error) {

    }

    /**
     * Empty by default, so a subclass ignores candidates unless it overrides this.
     */
    @Override
    public void onCandidate(SignalingWorker worker, String peer, JSONObject iceCandidate) {

    }

    @Override
    public void onMediaConsult(SignalingWorker worker, String peer, MEDIA_OPERATE mOperate) {

    }

}
