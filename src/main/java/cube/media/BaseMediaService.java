/*
 * Gives empty bodies to the six signaling callbacks inherited from CallAdapter: invite, ringing,
 * in-call, end, progress and failure. A subclass then compiles without handling them and overrides
 * only the events it must react to. Each of these calls arrives with the SignalingWorker that
 * raised it.
 */
package cube.media;

import cube.service.call.CallAction;
import cube.service.call.CallDirection;
import cube.service.common.model.CubeError;

/**
 * Base of the media service. The service listens to SSP signaling and to RTC events, but acts
 * only on the RTC side, so the signaling callbacks stay empty here.
 */
public abstract class BaseMediaService extends CallAdapter {

    @Override
    public void onInvite(SignalingWorker worker, CallDirection direction, String callerId, String sdp) {}

    @Override
    public void onRinging(SignalingWorker worker, String calleeId) {}

    @Override
    public void onInCall(SignalingWorker worker, CallDirection direction, String callerId, String sdp) {}

    @Override
    public void onEnd(SignalingWorker worker, String callerId, CallAction action) {}

    @Override
    public void onProgress(SignalingWorker worker, String peer) {}

    @Override
    public void onSignalingFailed(SignalingWorker worker, String caller, CubeError error) {}
}
