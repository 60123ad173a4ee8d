/*
 * Drives one-to-one call signaling. Outgoing methods build small JSON bodies keyed by "cubeId" and
 * send them as commands on the "SignalingService" connection. dispatchMessage routes the server's
 * ack, sync and notify replies to the process methods. One state field (None, Invite, Ringing,
 * InCall, Reverse), together with direction and peerNumber, tracks the single call in progress,
 * and most ending paths reset all three together. The listener hears each transition. start must
 * run first to register for messages. sendInvite arms a 20-second timer that disposes the call
 * unless an answer, end, cancel-notify or error cancels it first.
 */
package cube.media;

import android.support.annotation.VisibleForTesting;

import cube.data.model.reponse.CallData;
import cube.data.model.reponse.MEDIA_OPERATE;
import cube.impl.rtc.RTCService;
import cube.impl.connection.ConnectionListener;
import cube.impl.connection.ConnectionService;
import cube.service.CubeEngine;
import cube.service.call.CallAction;
import cube.service.call.CallDirection;
import cube.service.call.model.CallSession;
import cube.service.common.model.CubeError;
import cube.service.common.model.CubeErrorCode;
import cube.service.media.Consult;
import cube.service.media.model.ConsultnotifyData;
import cube.service.user.model.User;
import cube.utils.EmptyUtil;
import cube.utils.GsonUtil;
import cube.utils.SpUtil;
import cube.utils.log.LogUtil;

import genie.api.TalkError;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One-to-one call signaling over the SignalingService connection.
 */
public final class CallSignaling implements ConnectionListener, SignalingWorker {

    private static final String logTag = "fldyssp";

    /**
     * Per-call candidate counters, used only in log output; sendInvite, sendIncall, sendEnd and
     * processInviteNotify reset them to zero.
     */
    private int sentCandidateCount = 0;
    private int receivedCandidateCount = 0;


    /**
     * None means idle, and isReady reports true for every other value. Volatile because
     * InviteTimeoutTask reads and resets it on the Timer's own thread.
     */
    private volatile SignalingState state = SignalingState.None;
    /**
     * Outgoing after sendInvite, Incoming after an invite-notify, reverse-call or 1402 reply, None
     * once a call ends.
     */
    private volatile CallDirection direction = CallDirection.None;
    /**
     * 另一方的id
     */
    private String peerNumber = null;
    /**
     * 回调，通过该listener 将信息传开去
     */
    @VisibleForTesting
    public SignalingListener listener;
    /**
     * 超时disPose
     */
    private volatile Timer timeoutTimer;
    /**
     * 接听时本端发送的answer sdp
     */
    private String answerSdp = null;


    ///////////// SignalingWorker Implementation //////////////

    @Override
    public boolean start() {
        // Calls onStarted before registering and always returns true; the connection itself is
        // checked only when sending.
        if (null != this.listener) {
            this.listener.onStarted(this);
        }

        // After this, dispatchMessage receives the commands delivered for this module name; stop
        // removes the listener under the same name.
        ConnectionService.getInstance().addConnectionListener("SignalingService", this);

        return true;
    }

    /**
     * Resets state and direction only. peerNumber, answerSdp and any armed invite timer are left
     * as they are, and after onStopped the listener is dropped, so later callbacks reach no one
     * until setListener is called.
     */
    @Override
    public void stop() {
        this.state = SignalingState.None;
        this.direction = CallDirection.None;

        if (null != this.listener) {
            this.listener.onStopped(this);

            // Clear listener
            this.listener = null;
        }

        ConnectionService.getInstance().removeConnectionListener("SignalingService", this);
    }

    @Override
    public boolean isReady() {
        return (this.state != SignalingState.None);
    }

    /**
     * Reports only whether the connection is up, not whether a call exists.
     */
    @Override
    public boolean isSspActive() {
        return ConnectionService.getInstance().isConnected("SignalingService");
    }

    public void setListener(SignalingListener listener) {
        this.listener = listener;
    }

    /**
     * Mutes the local audio of the call.
     */
    public void setMuted(boolean mute) {
        // Inverts the flag: setMuted(true) calls setAudioEnabled(false).
        RTCService.getInstance().setAudioEnabled(!mute);
    }

    public void clearListener(SignalingListener listener) {

        // Clears whatever listener is set; the argument is not compared with it.
        this.listener = null;
    }

    /**
     * Shares the object lock with processInviteNotify and processInviteAck, so an incoming
     * invite-notify cannot change state at the same time, and the invite's ack is handled only
     * after state, direction and peer are set.
     */
    @Override
    public synchronized boolean sendInvite(String target, String sdp) {

        // Any state other than None means a call already exists. In that case, or when target is
        // null, the method returns false without a listener callback.
        if (this.state != SignalingState.None || target == null) {
            LogUtil.i(logTag, "sendInvite:" + this.state + " target:" + target);
            return false;
        }
        LogUtil.i(logTag, "一对一sendInvite时的SignalingState:" + state);
        this.receivedCandidateCount = 0;
        this.sentCandidateCount = 0;
        // When the connection is down, state stays None and the listener gets onSignalingFailed
        // with NetworkNotReachable.
        if (ConnectionService.getInstance().isConnected("SignalingService")) {
            JSONObject jsonObject = new JSONObject();
            String iceServerStr = SpUtil.getICEServerToString();
            JSONArray ices = null;
            try {
                jsonObject.put("cubeId", target);
                jsonObject.put("sdp", sdp);
                // Keys are put in order, so a stored ICE string that fails to parse throws here
                // after "cubeId" and "sdp" are set. The invite is then still sent, just without
                // "ices".
                ices = new JSONArray(iceServerStr);
                jsonObject.put("ices", ices);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The send result is ignored; the state moves to Invite even if the send fails.
            ConnectionService.getInstance().send("SignalingService", "invite", jsonObject);
            this.direction = CallDirection.Outgoing;
            this.state = SignalingState.Invite;
            this.peerNumber = target;
            // The one-shot timer starts only after the state is set, so a timeout that fires finds
            // Invite or Ringing and dispose reports CANCEL_ACK.
            startTimeoutTimer();
            if (null != this.listener) {
                this.listener.onInvite(this, this.direction, this.peerNumber, sdp);
            }
            return true;
        } else {
            LogUtil.e(logTag, "===未连接上SignalingService");
            if (null != this.listener) {
                this.listener.onSignalingFailed(this, target, new CubeError(CubeErrorCode.NetworkNotReachable.code, "NetworkNotReachable"));
            }
            LogUtil.e(logTag, "===sendInvite fail");
            return false;
        }
    }

    @Override
    public boolean sendIncall(String target, String sdp) {
        // The counters are reset before the guard, so a rejected answer still zeroes them.
        this.receivedCandidateCount = 0;
        this.sentCandidateCount = 0;

        // Answers only the pending invite from the same peer. Example: after an invite-notify from
        // "A", the state is Invite and peerNumber is "A". sendIncall("A", sdp) goes on, while
        // sendIncall("B", sdp) returns false.
        if (this.state != SignalingState.Invite || null == this.peerNumber || !this.peerNumber.equals(target)) {
            LogUtil.i(logTag, "sendAnswer:" + this.state + " peerNumber:" + this.peerNumber + " target:" + target + " state:");
            return false;
        }
        LogUtil.i(logTag, "一对一sendAnswer的SignalingState:" + state);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cubeId", target);
            jsonObject.put("sdp", sdp);
        } catch (JSONException e) {
            LogUtil.d(logTag, "===接听通话时数据put catch---->" + e.getMessage());
            e.printStackTrace();
        }
        // Kept so processAnswerAck can pass this local SDP to onInCall. The state stays Invite
        // here and becomes InCall only when answer-ack arrives with code 200.
        this.answerSdp = sdp;
        LogUtil.d("===发送接听指令---" + target);

        return ConnectionService.getInstance().send("SignalingService", "answer", jsonObject);
    }

    @Override
    public boolean sendEnd(String target) {
        // The timer is cancelled first, whichever branch follows, including the rejected one.
        cancelTimeoutTimer();
        this.receivedCandidateCount = 0;
        this.sentCandidateCount = 0;

        // When the target does not match the current peer, the side goes idle silently: no
        // message, no callback, and the result is false.
        if (null == this.peerNumber || !this.peerNumber.equals(target)) {
            LogUtil.i(logTag, "sendTerminate:" + this.state + " peerNumber:" + this.peerNumber + " target:" + target);
            this.direction = CallDirection.None;
            this.peerNumber = null;
            this.state = SignalingState.None;
            return false;
        }

        LogUtil.i(logTag, "sendTerminate:" + this.state);
        this.answerSdp = null;
        // The state is cleared before "bye" is sent, so a bye-notify that arrives later finds None
        // and is ignored. The listener gets BYE_ACK locally without waiting for the server's ack.
        if (SignalingState.InCall == this.state) {
            LogUtil.d(logTag, "===通话中==");
            this.direction = CallDirection.None;

            this.peerNumber = null;
            this.state = SignalingState.None;

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("cubeId", target);
            } catch (JSONException e) {
                LogUtil.d(logTag, "===挂断正在进行通话时数据put catch---->" + e.getMessage());
                e.printStackTrace();
            }
            ConnectionService.getInstance().send("SignalingService", "bye", jsonObject);

            if (null != this.listener) {
                this.listener.onEnd(this, target, CallAction.BYE_ACK);
            }

            return true;
        } else if (SignalingState.Invite == this.state || SignalingState.Ringing == this.state) {
            this.direction = CallDirection.None;
            this.peerNumber = null;
            this.state = SignalingState.None;

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("cubeId", target);
            } catch (JSONException e) {
                LogUtil.d(logTag, "===拒绝接听电话时数据put catch---->" + e.getMessage());
                e.printStackTrace();
            }
            ConnectionService.getInstance().send("SignalingService", "cancel", jsonObject);

            if (null != this.listener) {
                this.listener.onEnd(this, target, CallAction.CANCEL_ACK);
            }

            return true;
        }

        // Other states, Reverse or None with a matching peer, send nothing and keep state and
        // peer, though answerSdp is already cleared.
        return false;
    }

    private boolean tryReInvite() {
        LogUtil.i(logTag, "===>tryReInvite:");
        // The body is an empty JSON object; no "cubeId" is included.
        JSONObject jsonObject = new JSONObject();
        return ConnectionService.getInstance().send("SignalingService", "try-reinvite", jsonObject);
    }

    @Override
    public boolean sendCandidate(String callee, JSONObject candidateJson) {
        // There is no state or peer check: candidates go to whatever callee the caller passes.
        LogUtil.i(logTag, "sendCandidate==> candidateJson:" + candidateJson);

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cubeId", callee);
            jsonObject.put("candidate", candidateJson);
        } catch (JSONException e) {
            LogUtil.d(logTag, "===发送Candidate指令put数据catch--->" + e.getMessage());
            e.printStackTrace();
        }
        // Counted before sending, so a failed send still increments the count.
        this.sentCandidateCount++;
        LogUtil.d(logTag, "sendCandidate:" + System.currentTimeMillis());
        LogUtil.d(logTag, "sendCandidate:" + this.sentCandidateCount);
        LogUtil.d("===走到了发送candidate指令===");
        return ConnectionService.getInstance().send("SignalingService", "candidate", jsonObject);
    }

    @Override
    public boolean sendMediaConsult(String callee, MEDIA_OPERATE mOperate) {

        LogUtil.i(logTag, "sendMediaConsult==> target" + callee + "mOperate=" + mOperate);

        JSONObject jsonObject = new JSONObject();
        try {

            // The MEDIA_OPERATE fields map one to one onto the Consult fields. Only JSONException
            // is caught, so a null mOperate throws out of this method.
            Consult consult = new Consult();
            consult.version = mOperate.media_ver;
            consult.media = mOperate.media_type;
            consult.operation = mOperate.media_operate;
            jsonObject.put("cubeId", callee);
            jsonObject.put("consult", GsonUtil.toJSONObject(consult));
        } catch (JSONException e) {
            LogUtil.d(logTag, "发送consult指令put数据catch--->" + e.getMessage());
            e.printStackTrace();
        }
        // The listener hears the local operation before the send and whatever its result.
        if (null != this.listener) {
            this.listener.onMediaConsult(this, callee, mOperate);
        }

        return ConnectionService.getInstance().send("SignalingService", "consult", jsonObject);
    }

    ///////////// ConnectionListener Implementation //////////////
    @Override
    public void dispatchMessage(String module, String command, JSONObject status, JSONObject data) {
        LogUtil.d("===模块==" + module + "===指令==" + command + "==状态==" + status + "==数据==" + data);

        // Dispatch goes by command alone; module is only logged. The ack and sync variants share a
        // handler for invite, bye, candidate, consult and try-reinvite, while answer and cancel
        // have their own sync handlers. try-reinvite-notify and unknown commands do nothing.
        switch (command) {
            case "invite-ack":
            case "invite-sync": {
                this.processInviteAck(status, data);
                break;
            }
            case "invite-notify": {
                this.processInviteNotify(status, data);
                break;
            }
            case "answer-ack": {
                this.processAnswerAck(status, data);
                break;
            }
            case "answer-sync": {
                this.processAnswerSync(status, data);
                break;
            }
            case "answer-notify": {
                this.processAnswerNotify(status, data);
                break;
            }
            case "bye-ack":
            case "bye-sync": {
                this.processByeAck(status, data);
                break;
            }
            case "bye-notify": {
                this.processByeNotify(status, data);
                break;
            }
            case "candidate-ack":
            case "candidate-sync": {
                processCandidateAck(status, data);
                break;
            }
            case "candidate-notify": {
                processCandidateNotify(status, data);
                break;
            }
            case "consult-ack":
            case "consult-sync": {
                processConsultAck(status, data);
                break;
            }
            case "consult-notify": {
                processConsultNotify(status, data);
                break;
            }
            case "try-reinvite-ack":
            case "try-reinvite-sync": {
                processTryReInviteAck(status, data);
                break;
            }
            case "try-reinvite-notify": {
                break;
            }
            case "reverse-call": {
                processReverseCall(status, data);
                break;
            }
            case "no-answer": {
                processNoAnswer(status, data);
                break;
            }
            case "cancel-ack": {
                processCancelAck(status, data);
                break;
            }
            case "cancel-sync": {
                processCancelSync(status, data);
                break;
            }
            case "cancel-notify": {
                processCancelNotify(status, data);
                break;
            }
            default:
                break;
        }
    }

    /**
     * This and the following ConnectionListener callbacks are no-ops; only dispatchMessage drives
     * signaling.
     */
    @Override
    public void onRawMessage(String module, String command, JSONObject status, JSONObject data) {
    }

    @Override
    public void onRawEvent(String module, String event, JSONObject status, JSONObject data) {
    }

    @Override
    public void onPeersUpdated(List<String> peers) {

    }

    @Override
    public void onMuteChanged(boolean mute) {

    }

    @Override
    public void onStateCodeChanged(int stateCode) {

    }

    @Override
    public void onTalkError(String cubeId, TalkError error) {

    }

    private void processNoAnswer(JSONObject status, JSONObject data) {
        try {
            LogUtil.i(logTag, "processNoAnswer==> data=" + data);

            // All three fields are required. A missing one throws JSONException, which is logged,
            // and the listener is not called. Call state is never changed here.
            String caller = data.getString("caller");
            String displayName = data.getString("displayName");
            boolean isVideo = data.getBoolean("isVideo");
            if (listener != null) {
                listener.onAnotherCall(this, caller, displayName, isVideo);
            }
        } catch (JSONException e) {
            LogUtil.i(logTag, "解析no-answer指令数据catch---" + e.getMessage());
        }
    }


    private void processReverseCall(JSONObject status, JSONObject data) {
        try {
            LogUtil.i(logTag, "processReverseCall==> data=" + data);

            // Absent fields become null rather than failing. A received ICE server string replaces
            // the stored peer ICE servers.
            String caller = data.has("caller") ? data.getString("caller") : null;
            String sdp = data.has("sdp") ? data.getString("sdp") : null;
            String iceServers = data.has("iceServers") ? data.getString("iceServers") : null;
            if (iceServers != null) {
                SpUtil.setOtherICEServer(iceServers);
            }
            // Only the direction changes; state and peerNumber keep their values.
            direction = CallDirection.Incoming;
            if (listener != null) {
                listener.onReverseCall(this, caller, sdp);
            }
        } catch (JSONException e) {
            LogUtil.i(logTag, "解析reverse-call指令数据catch---" + e.getMessage());
        }
    }

    /**
     * Ends the current call, if any, and resets the signaling state.
     */
    @Override
    public void dispose() {
        // The timer is cancelled even when no call exists. No message goes to the server: the call
        // ends locally only.
        cancelTimeoutTimer();
        LogUtil.i(logTag, "dispose===> state=" + state);

        if (this.state != SignalingState.None) {
            if (null != this.listener) {
                // Example: the 20-second timer fires while Ringing, so the listener gets
                // onEnd(peer, CANCEL_ACK). From InCall it gets BYE. From Invite, Ringing or
                // Reverse it gets CANCEL_ACK.
                this.listener.onEnd(this, this.peerNumber,
                        this.state == SignalingState.InCall ? CallAction.BYE : CallAction.CANCEL_ACK);
            }

            this.state = SignalingState.None;
            this.peerNumber = null;
            this.direction = CallDirection.None;
        }
    }

    private synchronized void processInviteAck(JSONObject status, JSONObject data) {
        try {
            int code = status.getInt("code");
            // On 200 with a parsed user, the state becomes Ringing and any existing session for
            // that cubeId gets the callee details. With null data or no user, the state stays
            // Invite and the timer keeps running.
            if (code == 200) {
                if (data != null) {
                    User calleeUser = parseCallData(data).user;
                    if (null != calleeUser) {
                        CallSession callSession = (CallSession) CubeEngine.getInstance().getSession().callSessions.get(calleeUser.cubeId);
                        LogUtil.d("processInviteAck: ----> callSession: " + callSession);
                        if (callSession != null) {
                            callSession.setCallee(calleeUser);
                        }
                        this.state = SignalingState.Ringing;
                        if (null != this.listener) {
                            this.listener.onRinging(this, calleeUser.cubeId);
                        }
                    }
                }
            } else if (code == 1402) {
                if (data != null) {
                    CallData cdata = parseCallData(data);
                    User calleeUser = cdata.user;
                    LogUtil.e("===callee is calling,当前被叫正在进行通话，并且正在呼叫我");

                    this.state = SignalingState.Reverse;
                    this.reportError(new CubeError(code, status.getString("desc")));
                    this.state = SignalingState.Invite;
                    direction = CallDirection.Incoming;
                    sendIncall(calleeUser.cubeId, cdata.sdp);

                }
            } else {
                // Any other code fails the call through reportError, which resets it when the
                // state is Invite or Ringing.
                LogUtil.e(logTag, "===发送邀请指令未响应成功--->processInviteAck:" + code + " desc:" + status.getString("desc"));
                this.reportError(new CubeError(code, status.getString("desc")));
            }
        } catch (Exception exception) {
            LogUtil.e(logTag, "解析数据catch--->processInviteAck:" + exception.getMessage());
        }
    }


    private synchronized void processInviteNotify(JSONObject status, JSONObject data) {
        try {
            // The current state is not checked: an invite-notify during any call switches to
            // Incoming and Invite, and no invite timer is armed for incoming calls.
            receivedCandidateCount = 0;
            sentCandidateCount = 0;

            direction = CallDirection.Incoming;
            this.state = SignalingState.Invite;
            if (data != null) {
                CallData signalingData = parseCallData(data);
                User callerUser = signalingData.user;
                // The caller's ICE servers are stored for later use by this side.
                if (EmptyUtil.isNotEmpty(signalingData.ices)) {
                    SpUtil.setOtherICEServer(GsonUtil.toJson(signalingData.ices));
                }
                if (null != callerUser) {

                    this.peerNumber = callerUser.cubeId;
                    CallSession callSession = (CallSession) CubeEngine.getInstance().getSession().callSessions.get(callerUser.cubeId);
                    LogUtil.d("processInviteNotify: ----> callSession: " + callSession);
                    if (callSession != null) {
                        callSession.setCaller(callerUser);
                    } else {
                        callSession = new CallSession();
                        callSession.setCaller(callerUser);
                        User user = new User(CubeEngine.getInstance().getSession().user.cubeId);
                        callSession.setCallee(user);
                        CubeEngine.getInstance().getSession().callSessions.put(callerUser.cubeId, callSession);
                    }
                    if (null != this.listener) {
                        this.listener.onInvite(this, this.direction, callerUser.cubeId, signalingData.sdp);
                    }
                }

            } else {
                // With null data the state is already Invite but peerNumber stays unchanged.
                LogUtil.e(logTag, "邀请notify指令未成功---->-processInviteNotify:");
            }
        } catch (Exception exception) {
            LogUtil.e(logTag, "解析invite-notify数据catch--->processInviteNotify:" + exception.getMessage());
        }


    }

    private void processAnswerAck(JSONObject status, JSONObject data) {
        // The timer is cancelled before parsing, so even a failed ack stops the invite timeout.
        cancelTimeoutTimer();
        try {
            int code = status.getInt("code");
            if (code == 200) {
                User callerUser = parseCallData(data).user;
                // InCall is set whenever the code is 200, but onInCall fires only when a user was
                // parsed. It passes the SDP saved by sendIncall.
                this.state = SignalingState.InCall;

                if (null != callerUser) {
                    if (null != this.listener) {
                        LogUtil.d("===ack的时候船体的是----" + callerUser.cubeId);
                        this.listener.onInCall(this, direction, callerUser.cubeId, answerSdp);
                    }
                }
            } else {
                LogUtil.e(logTag, "answer-ack执行失败--->--processAnswerAck:" + code + " desc:" + status.getString("desc"));
                this.reportError(new CubeError(code, status.getString("desc")));
            }

        } catch (Exception exception) {
            LogUtil.e(logTag, "解析answer-ack数据catch--->--processAnswerAck:" + exception.getMessage());
        }

    }

    private void processAnswerSync(JSONObject status, JSONObject data) {
        LogUtil.d(logTag, "===其它终端接听电话，我这边收到接听同步");

        try {
            // The call is ended locally with ANSWER_BY_OTHER. InCall holds only while listeners
            // run; afterwards this side is idle again.
            CallData.CallUser callerUser = parseCallData(data).user;
            this.state = SignalingState.InCall;

            if (null != callerUser) {
                if (null != this.listener) {
                    this.listener.onEnd(this, this.peerNumber, CallAction.ANSWER_BY_OTHER);
                }
            }
        } catch (Exception exception) {
            LogUtil.e(logTag, "解析接听同步指令返回数据catch--->:" + exception.getMessage());
        }
        // Placed after the try, so a parse failure still leaves this side idle. The timer is not
        // cancelled; if it fires later, dispose finds None and only cancels it.
        this.direction = CallDirection.None;
        this.peerNumber = null;
        this.state = SignalingState.None;
    }

    private void processAnswerNotify(JSONObject status, JSONObject data) {
        // The remote side answered this side's invite, so the timeout stops.
        cancelTimeoutTimer();
        // parseCallData falls back to an empty CallData instead of throwing, which is why this
        // handler needs no try block. A missing user just leads to the error log below.
        CallData signalingData = parseCallData(data);
        User callerUser = signalingData.user;

        this.state = SignalingState.InCall;

        if (null != callerUser) {
            if (null != this.listener) {
                LogUtil.d("===到底船体的是多少===" + callerUser.cubeId);
                // The remote SDP from the notify is passed on, unlike processAnswerAck, which
                // passes the local answer SDP.
                this.listener.onInCall(this, this.direction, callerUser.cubeId, signalingData.sdp);
            }
        } else {
            LogUtil.e(logTag, "answer-notify--指令未执行成功: user 为空");
        }
    }

    private void processByeAck(JSONObject status, JSONObject data) {
        // The sendEnd paths have already cleared direction and peer, so only the state remains to
        // reset.
        this.state = SignalingState.None;
    }

    private void processCancelAck(JSONObject status, JSONObject data) {
        this.state = SignalingState.None;
    }

    private void processCancelSync(JSONObject status, JSONObject data) {
        LogUtil.d("===其他终端挂断电话，我这边收到接听同步");

        try {
            CallData.CallUser callerUser = parseCallData(data).user;
            // Unlike processAnswerSync, only the state is reset afterwards; direction and
            // peerNumber keep their values.
            this.state = SignalingState.InCall;

            if (null != callerUser) {
                if (null != this.listener) {
                    this.listener.onEnd(this, this.peerNumber, CallAction.CANCEL_BY_OTHER);
                }
            }
        } catch (Exception exception) {
            LogUtil.e(logTag, "解析接听同步指令返回数据catch--->:" + exception.getMessage());
        }
        this.state = SignalingState.None;

    }

    private void processByeNotify(JSONObject status, JSONObject data) {
        // Ignored when idle, for example after a local sendEnd has already reset the state.
        if (this.state == SignalingState.None) {
            return;
        }

        if (null != this.listener) {
            this.listener.onEnd(this, this.peerNumber, CallAction.BYE);
        }

        this.direction = CallDirection.None;
        this.peerNumber = null;
        this.state = SignalingState.None;
    }

    private void processCancelNotify(JSONObject status, JSONObject data) {
        // The timer is cancelled even when the state is already None.
        cancelTimeoutTimer();
        if (this.state == SignalingState.None) {
            return;
        }

        if (null != this.listener) {
            this.listener.onEnd(this, this.peerNumber, CallAction.CANCEL);
        }

        this.direction = CallDirection.None;
        this.peerNumber = null;
        this.state = SignalingState.None;
    }


    private void processCandidateNotify(JSONObject status, JSONObject data) {
        try {

            JSONObject candidateJson = null;
            try {
                // A missing or malformed candidate is logged and skipped, but still counted below.
                if (data != null)
                    candidateJson = data.getJSONObject("candidate");
            } catch (JSONException e) {
                LogUtil.e(logTag, "解析Candidate-notify返回数据catch--->:" + e.getMessage());
            }
            if (null != this.listener && null != candidateJson) {
                // The candidate is attributed to the current peerNumber, not to any sender field
                // in the data.
                this.listener.onCandidate(this, this.peerNumber, candidateJson);
            }

            ++this.receivedCandidateCount;
            LogUtil.e(logTag, "receivedCandidate:" + this.receivedCandidateCount);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void processCandidateAck(JSONObject status, JSONObject data) {
        LogUtil.i(logTag, "processCandidateAck==> data:" + data);

    }

    private void processConsultNotify(JSONObject status, JSONObject data) {
        LogUtil.d("===走到了notify方法了" + data + "------->" + (data != null));

        if (data != null) {
            ConsultnotifyData consultnotifyData = (ConsultnotifyData) GsonUtil.toBean(data, ConsultnotifyData.class);
            String media = consultnotifyData.getConsult().media;
            String operation = consultnotifyData.getConsult().operation;
            MEDIA_OPERATE mOperate = null;
            // Only the CLOSE_VIDEO and OPEN_VIDEO pairs are recognized, each matched on both media
            // type and operation. Any other pair leaves mOperate null and produces no callback.
            // The version is not compared.
            if (MEDIA_OPERATE.CLOSE_VIDEO.media_type.equals(media)
                    && MEDIA_OPERATE.CLOSE_VIDEO.media_operate.equals(operation)) {
                mOperate = MEDIA_OPERATE.CLOSE_VIDEO;
            } else if (MEDIA_OPERATE.OPEN_VIDEO.media_type.equals(media)
                    && MEDIA_OPERATE.OPEN_VIDEO.media_operate.equals(operation)) {
                mOperate = MEDIA_OPERATE.OPEN_VIDEO;
            }
            LogUtil.d("===mOperate--->" + mOperate);
            if (null != this.listener && null != mOperate) {
                LogUtil.d("===要回调了----");

                this.listener.onMediaConsult(this, this.peerNumber, mOperate);
            }
        }
    }

    private void processConsultAck(JSONObject status, JSONObject data) {
        LogUtil.i(logTag, status + " data: " + data);
    }

    private void processTryReInviteAck(JSONObject status, JSONObject data) {
        LogUtil.i(logTag, "processTryReInviteAck:" + status.toString());

    }

    private void startTimeoutTimer() {
        // Double-checked on the volatile field, so at most one timer and task exist at a time.
        // 20000 ms gives one 20-second shot.
        if (timeoutTimer == null) {
            synchronized (this) {
                if (timeoutTimer == null) {
                    timeoutTimer = new Timer();
                    timeoutTimer.schedule(new InviteTimeoutTask(), 20000);
                }
            }
        }
    }

    private void cancelTimeoutTimer() {
        // The field is nulled after cancel because a cancelled java.util.Timer cannot schedule
        // again. The next startTimeoutTimer then creates a fresh one. purge drops the cancelled
        // task from the timer's queue.
        if (this.timeoutTimer != null) {
            this.timeoutTimer.cancel();
            this.timeoutTimer.purge();
            this.timeoutTimer = null;
        }
    }

    /**
     * 通知监听者信令失败，并重置状态（None 和 Reverse 状态下不处理）
     */
    private void reportError(CubeError error) {
        // The timer is cancelled even in the None and Reverse cases that return early below; in
        // the 1402 path this is the only effect.
        cancelTimeoutTimer();
        LogUtil.e(logTag, "reportError:state:" + this.state
                + " error:" + (error != null ? (error.code + error.desc) : null));

        if (this.state == SignalingState.None
                || this.state == SignalingState.Reverse) {
            return;
        }
        if (null != this.listener) {
            this.listener.onSignalingFailed(this, this.peerNumber, error);
        }

        this.state = SignalingState.None;
        this.direction = CallDirection.None;
        this.peerNumber = null;
        this.answerSdp = null;
    }


    /**
     * Runs on the Timer's own thread, so dispose and its listener callback run there too.
     * Cancelling the timer from inside its own task is allowed and nulls the field for the next
     * invite.
     */
    class InviteTimeoutTask extends TimerTask {
        @Override
        public void run() {
            CallSignaling.this.cancelTimeoutTimer();
            CallSignaling.this.dispose();
        }
    }


    /**
     * Never returns null. Any conversion error yields a new CallData, and callers then check its
     * user for null.
     */
    private CallData parseCallData(JSONObject data) {
        CallData signallingData = null;
        try {
            signallingData = (CallData) GsonUtil.toBean(data, CallData.class);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(logTag, "e=" + e.getMessage());
            signallingData = new CallData();
        }

        return signallingData;
    }
}
