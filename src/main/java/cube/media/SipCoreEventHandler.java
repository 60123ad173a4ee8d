/*
 * Translates callbacks from the SIP core into events for its SipWorker: registration states become
 * UserState reports, and call states become SignalingListener calls. Between callbacks it keeps
 * the last call state, callee number, SDP and direction, so the END callback can tell an answered
 * call from one that was never answered. It writes the worker's inCall flag and uses the worker's
 * callListener directly. For END and FAILED it stops the worker first, then reports, then resets
 * its own call fields.
 */
package cube.media;

import cube.impl.signaling.sip.CubeSipCore;
import cube.impl.signaling.sip.CubeSipCore.CallStatus;
import cube.impl.signaling.sip.CubeSipCore.RegistrationState;
import cube.impl.signaling.sip.CubeSipCoreListener;
import cube.service.call.CallAction;
import cube.service.call.CallDirection;
import cube.service.user.UserState;
import cube.utils.log.LogUtil;

public final class SipCoreEventHandler implements CubeSipCoreListener {
    private static final String logTag = "fldysip";

    private SipWorker sipWorker = null;

    /**
     * Set true only on REGISTRATION_OK and false on the other three handled states; it is separate
     * from the worker's own registered flag, which the worker's send methods check.
     */
    protected boolean registered = false;

    /**
     * Last recorded call state; 0 means no call is tracked, and it is restored to 0 after END and
     * FAILED.
     */
    int callState = 0;

    String calleeNumber = null;

    String sdp = null;

    /**
     * Lets END pick the _ACK actions; it is reset to None after END or FAILED.
     */
    CallDirection callDirection = CallDirection.None;

    public SipCoreEventHandler(SipWorker sipWorker) {
        this.sipWorker = sipWorker;
    }

    @Override
    public void registrationStateCallback(CubeSipCore core, String reason) {
        // A registration state outside the four cases falls through the switch with no flag change
        // and no report.
        int regState = core.getRegistrationState();

        LogUtil.i(logTag, "SIPCoreListener:" + regState + " reason: " + reason);
        LogUtil.i("fldysipcallimpl", "SIPCoreListener:" + regState + " reason: " + reason);
        switch (regState) {
            case RegistrationState.REGISTRATION_CLEARED: {
                this.registered = false;
                // UserState.None lands in the worker's else branch, so a cleared registration also
                // stops the worker and is reported as Unauthorized when a registration listener is
                // set.
                sipWorker.onRegistrationStateChanged(UserState.None, reason);
                break;
            }
            case RegistrationState.REGISTRATION_PROGRESS: {
                this.registered = false;
                sipWorker.onRegistrationStateChanged(UserState.LoginProgress, reason);
                break;
            }
            case RegistrationState.REGISTRATION_OK: {
                this.registered = true;
                sipWorker.onRegistrationStateChanged(UserState.LoginSucceed, reason);
                break;
            }
            case RegistrationState.REGISTRATION_FAILED: {
                this.registered = false;
                sipWorker.onRegistrationStateChanged(UserState.LoginFailed, reason);
                break;
            }
        }
    }

    /**
     * Swaps the transport profile token and leaves the rest of the SDP alone; for example "m=audio
     * 9 UDP/TLS/RTP/SAVPF 111" becomes "m=audio 9 RTP/SAVPF 111", and null stays null.
     */
    public static String toRtpSavpf(String sdp) {
        if(sdp == null)
            return null;
        return sdp.replace("UDP/TLS/RTP/SAVPF", "RTP/SAVPF");
    }

    @Override
    public void messageReceivedCallback(CubeSipCore core, String from, String body) {
    }

    @Override
    public void sipSignalingCallback(CubeSipCore core) {
        // This local shadows the field; the cases below copy it into this.callState only for
        // INVITE, RING, INPROGRESS and INCALL.
        int callState = core.getCallStatus();
        LogUtil.i(logTag,"sipSignalingCallback: callState" + callState);
        switch (callState) {
            case CallStatus.CALLSTATE_INVITE: {
                // Only states INVITE to INCALL are recorded. END reads the recorded value to tell
                // an answered call from an unanswered one.
                this.callState = callState;
                sipWorker.inCall = true;
                calleeNumber = core.getCalleeNumber();
                // For an outgoing call the local SDP is the offer just sent; for an incoming call
                // the remote SDP is the offer to answer.
                sdp = (core.getCallDirection() == CubeSipCore.CallDirection.OUTGOING) ? core.getLocalSDP() : core.getRemoteSDP();
                callDirection = (core.getCallDirection() == CubeSipCore.CallDirection.OUTGOING) ? CallDirection.Outgoing : CallDirection.Incoming;
                sipWorker.callListener.onInvite(sipWorker, callDirection, calleeNumber, sdp);
                break;
            }
            case CallStatus.CALLSTATE_RING: {
                this.callState = callState;
                calleeNumber = core.getCalleeNumber();
                sipWorker.callListener.onRinging(sipWorker, calleeNumber);
                break;
            }
            case CallStatus.CALLSTATE_INPROGRESS: {
                this.callState = callState;
                calleeNumber = core.getCalleeNumber();
                sipWorker.callListener.onProgress(sipWorker, calleeNumber);
                break;
            }
            case CallStatus.CALLSTATE_INCALL: {
                this.callState = callState;
                sipWorker.inCall = true;
                calleeNumber = core.getCalleeNumber();
                // At INCALL the remote SDP is taken whatever the direction, so an outgoing call
                // delivers the peer's answer here.
                sdp = core.getRemoteSDP();
                callDirection = (core.getCallDirection() == CubeSipCore.CallDirection.OUTGOING) ? CallDirection.Outgoing : CallDirection.Incoming;
                sipWorker.callListener.onInCall(sipWorker, callDirection, calleeNumber, sdp);
                break;
            }
            case CallStatus.CALLSTATE_END: {
                calleeNumber = core.getCalleeNumber();
                CallAction action = null;
                // INCALL means the call was answered, so the end is a BYE. Any earlier state
                // means it is a CANCEL. The *_ACK variants are used when this side placed the
                // call.
                if (this.callState == CallStatus.CALLSTATE_INCALL) {
                    // Example: an outgoing call that reached INCALL ends with BYE_ACK; an incoming
                    // call that ends while still ringing ends with CANCEL.
                    action = (callDirection == CallDirection.Outgoing) ? CallAction.BYE_ACK : CallAction.BYE;
                } else {
                    action = (callDirection == CallDirection.Outgoing) ? CallAction.CANCEL_ACK : CallAction.CANCEL;
                }
                // The worker stops, and tells onStopped, before onEnd, so that a call placed as
                // soon as the end is heard finds it free. onEnd runs before the fields are cleared.
                sipWorker.stop();
                sipWorker.callListener.onEnd(sipWorker, calleeNumber, action);
                sipWorker.inCall = false;
                callDirection = CallDirection.None;
                calleeNumber = null;
                this.callState = 0;
                break;
            }
            case CallStatus.CALLSTATE_FAILED: {

                // FAILED sends no onEnd. stop sends onStopped if the worker was started, and the
                // failure then reaches the listener only through onCallFailed, and only when the
                // status code converts to a CubeErrorCode.
                sipWorker.inCall = false;
                calleeNumber = core.getCalleeNumber();
                int statusCode = core.getStateCode();
                sipWorker.stop();
                sipWorker.onCallFailed(calleeNumber, statusCode);
                callDirection = CallDirection.None;
                calleeNumber = null;

                this.callState = 0;
                break;
            }
        }
    }
    @Override
    public void monitorStartCallback(CubeSipCore core) {
        // Forwards monitor start to the worker, whose onMonitorStarted has an empty body.
        sipWorker.onMonitorStarted();
    }
}
