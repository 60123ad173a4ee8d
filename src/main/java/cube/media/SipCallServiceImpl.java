/*
 * Runs one SIP audio or video conference call at a time: it registers a SIP account when needed,
 * opens the RTC media stack, reacts to signaling callbacks and passes call events on to registered
 * ConferenceListeners. A call starts in makeCall, which creates currentSession and arms a call
 * timeout, then either registers with the conference host (a successful registration continues
 * into startRtc) or goes straight to startRtc. The signaling callbacks onInvite, onInCall and
 * onEnd move the call forward, and each cancels the timeouts that its stage makes obsolete.
 * Failures from every path end in notifyCallFailed, and both the failure path and onEnd close RTC,
 * tell listeners and then call resetCallState, which clears currentSession so the next makeCall is
 * accepted. Listener notification and RTC open/close are posted to the UI thread through
 * UIHandler, while ResponderService start/stop runs through ThreadUtil.request.
 */
package cube.media;

import android.text.TextUtils;
import android.view.View;

import cube.impl.license.CubeLicense;
import cube.impl.rtc.RTCService;
import cube.impl.rtc.VideoType;
import cube.impl.signaling.sip.SipRegistrationListener;
import cube.service.CubeEngine;
import cube.service.call.CallAction;
import cube.service.call.CallDirection;
import cube.service.common.model.CubeError;
import cube.service.common.model.CubeErrorCode;
import cube.service.conference.model.Conference;
import cube.service.conference.model.ConferenceSession;
import cube.service.conference.model.MemberStatus;
import cube.service.group.GroupType;
import cube.service.user.UserState;
import cube.utils.GsonUtil;
import cube.utils.Network;
import cube.utils.SpUtil;
import cube.utils.ThreadUtil;
import cube.utils.UIHandler;
import cube.utils.log.LogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide singleton that is added as a SIP listener on SignalingAgent by register(), so the
 * overridden callbacks below receive call signaling.
 */
public class SipCallServiceImpl extends CallAdapter {

    private static final String TAG = "fldysipcallimpl";

    /**
     * Volatile so the double-checked lock in getInstance never hands out a partly built instance.
     */
    private static volatile SipCallServiceImpl instance;

    /**
     * Used only as the fallback ICE server source in configureIceServers; setLicense must be
     * called before a call reaches that fallback.
     */
    private CubeLicense license;

    /**
     * Non-null while a call is being set up or is running; makeCall refuses a new call until
     * resetCallState sets it back to null.
     */
    public ConferenceSession currentSession;

    /**
     * Notified in insertion order; addConferenceListener skips duplicates, and unregister empties
     * the list.
     */
    public List<ConferenceListener> listeners = new ArrayList<>();

    /**
     * Time allowed from makeCall until onInCall, onEnd or a failure cancels the call timeout.
     */
    private final long CALL_TIMEOUT_MS = 20 * 1000L;

    private final long TERMINATE_TIMEOUT_MS = 10 * 1000L;

    private final long ANSWER_TIMEOUT_MS = 10 * 1000L;

    /**
     * Armed by onInvite for incoming calls only, and reported as AnswerTimeout when it fires.
     */
    private final long RING_TIMEOUT_MS = 50 * 1000L;

    /**
     * Set in startRtc and read only by the elapsed-time log in onRinging, e.g. a ring 1800 ms
     * after startRtc logs "call use time:1800".
     */
    private long callStartTime;

    public static SipCallServiceImpl getInstance() {
        if (instance == null) {
            // Second null check inside the lock stops two threads that both passed the first check
            // from creating two instances.
            synchronized (RTCService.class) {
                if (instance == null) {
                    instance = new SipCallServiceImpl();
                }
            }
        }
        return instance;
    }

    private SipCallServiceImpl() {
        LogUtil.i(TAG,"SipCallService:new");
    }

    public void setLicense(CubeLicense license) {
        this.license = license;
    }

    /**
     * Register this service and the RTC service as SIP listeners.
     */
    public void register() {
        SignalingAgent.getInstance().addSipListener(this);
        SignalingAgent.getInstance().addSipListener(RTCService.getInstance());
    }

    /**
     * Unregister this service and the RTC service as SIP listeners.
     */
    public void unregister() {
        SignalingAgent.getInstance().removeSipListener(this);
        SignalingAgent.getInstance().removeSipListener(RTCService.getInstance());

        // Dropping listeners here means a later register() starts with no ConferenceListeners
        // attached.
        listeners.clear();
    }

    /**
     * Add conference eventListener.
     */
    public void addConferenceListener(ConferenceListener listener) {
        if (null != listener) {
            // contains() uses equals, so adding the same listener twice still leaves one entry and
            // one callback per event.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Remove conference eventListener.
     */
    public void removeConferenceListener(ConferenceListener listener) {
        if (null != listener) {
            listeners.remove(listener);
        }
    }

    /**
     * Runs on a ThreadUtil worker from makeCall; credentials come from the MemberStatus stored
     * under the current user's cubeId in conference.status.
     */
    private void registerSipAccount(Conference conference, boolean videoEnable) {
        // With no host the worker is started with a null server and port -1; otherwise the fixed
        // SIP port 5060 is used.
        if (TextUtils.isEmpty(conference.host)) {
            SignalingAgent.getInstance().getSipWorker().startWithServer(null, -1);
            LogUtil.i(TAG,"==>:conference.getHost() == null");
        } else {
            SignalingAgent.getInstance().getSipWorker().startWithServer(conference.host, 5060);
        }
        // The registration listener is one-shot: success and failure both clear it before acting,
        // so a later re-registration cannot restart RTC or report a second failure.
        SignalingAgent.getInstance().getSipWorker().setRegistrationListener(new SipRegistrationListener() {
            @Override
            public void onSipRegistrationSucceed() {
                LogUtil.i(TAG, "registerOk===========================>");
                SignalingAgent.getInstance().getSipWorker().setRegistrationListener(null);
                // Registration success hands the call on to startRtc, dialing conference.number.
                SipCallServiceImpl.this.startRtc(conference, conference.number, videoEnable);
            }

            @Override
            public void onSipRegistrationProcess() {
                LogUtil.i(TAG,"onSipRegistrationProcess.....");
            }

            @Override
            public void onSipRegistrationFailed(CubeErrorCode errorCode) {
                LogUtil.i(TAG,"SipRegistrationFailed========= :"+ errorCode);
                SignalingAgent.getInstance().getSipWorker().setRegistrationListener(null);
                fireCallFailed(conference.number, new CubeError(CubeErrorCode.UnRegister.code, "SipRegistrationFailed"));
            }
        });
        // Needs a logged-in session user; makeCall checks the login state before this point is
        // reached.
        String userId = CubeEngine.getInstance().getSession().getUser().cubeId;
        LogUtil.i(TAG, "conference:" + conference.toString());
        LogUtil.i(TAG, "name:"+((MemberStatus) conference.status.get(userId)).sipName + " password: ******");
        SignalingAgent.getInstance().getSipWorker().register(((MemberStatus) conference.status.get(userId)).sipName, ((MemberStatus) conference.status.get(userId)).sipPassword);
    }

    public void makeCall(final Conference conference, final boolean videoEnable) {
        // A second call while one is running is ignored silently, with no listener callback.
        if (null != currentSession) {
            // A call is already in progress
            return;
        }

        if (null == conference || null == conference.conferenceId) {
            return;
        }

        // Not logged in is reported as UnRegister through notifyCallFailed, which skips
        // cancelAllTimeouts and leaves currentSession null.
        if (CubeEngine.getInstance().getSession().userState != UserState.LoginSucceed) {
            notifyCallFailed(new CubeError(CubeErrorCode.UnRegister.code,"UnRegister") );
            return;
        } else {//开启rtc模块 进行话路处理
            // A ready SSP worker means a data call is already running, so the SIP call is refused
            // with AlreadyInCalling.
            if (SignalingAgent.getInstance().getSspWorker().isReady()) {//提示正在数据呼叫中
                LogUtil.i(TAG,"working:"+SignalingAgent.getInstance().isSspActive() +
                        " calling:true RegistrationState:" + CubeEngine.getInstance().getSession().userState);
                notifyCallFailed(new CubeError(CubeErrorCode.AlreadyInCalling.code,"AlreadyInCalling") );
            } else {
                // A pending call timeout means an earlier attempt has not yet been resolved or
                // cleaned up.
                if (null != callTimeoutTask) {
                    LogUtil.i(TAG,"callTimeoutTask not null");
                    return;
                }
                LogUtil.i(TAG,"makeCall==> callee=" + conference + " enableVideo=" + videoEnable);
                // The timeout is armed before any registration or RTC work, so a registration that
                // never answers still ends in CallTimeout after 20 s.
                callTimeoutTask = new CallTimeoutTask();
                ThreadUtil.schedule(callTimeoutTask, CALL_TIMEOUT_MS);

                // currentSession must exist before startRtc, which reads
                // currentSession.conference.number.
                currentSession = new ConferenceSession();
                currentSession.conference = conference;
                currentSession.videoEnabled = videoEnable;

                //检测到无sip服务器、sip未注册，执行sip注册，注册成功后打开rtc执行呼叫
                SignalingAgent.getInstance().switchMode(SignalingAgent.MODE_SIP);
                // Registration is repeated when the conference host differs from the worker's
                // current one or the SIP side is not active; otherwise RTC starts at once.
                if (SignalingAgent.getInstance().getSipWorker().isHostChanged(conference.host)
                        || !SignalingAgent.getInstance().getSipWorker().isSspActive()) {
                    ThreadUtil.request(new Runnable() {
                        @Override
                        public void run() {
                            String username = CubeEngine.getInstance().getSession().getUser().cubeId;
                            LogUtil.i(TAG, "host:" + conference.host + "sip:" + username);
                            registerSipAccount(conference, videoEnable);
                        }
                    });
                } else {
                    startRtc(conference, conference.number, videoEnable);
                }
            }
        }
    }

    /**
     * callUserId is the number to dial; an empty number returns after stamping callStartTime,
     * leaving the call timeout to report the failure.
     */
    private void startRtc(Conference conference, String callUserId, boolean videoEnabled) {
        callStartTime = System.currentTimeMillis();
        if (TextUtils.isEmpty(callUserId)) {
            return;
        }
        // Registers the session under the conference number so engine-side lookups by number find
        // it.
        CubeEngine.getInstance().getSession().conferences.put(currentSession.conference.number, currentSession);

        // true selects the stored call ICE servers rather than the "other" list.
        configureIceServers(true);

        UIHandler.run(new Runnable() {
            @Override
            public void run() {
                LogUtil.i(TAG,"rtcWorker.startTask " + videoEnabled);
                LogUtil.i(TAG,"RTCService.getInstance().open");
                String videoType = VideoType.CAMERA.type;
                // Screen-share groups send the screen as the video source; every other group type
                // uses the camera.
                if (conference.type == GroupType.SHARE_SCREEN) {
                    videoType = VideoType.SCREEN.type;
                }

                RTCService.getInstance().open(callUserId, videoType, videoEnabled, conference.isMux, true, CubeEngine.getInstance().getCubeConfig());
            }
        });
    }

    public void onConferenceUpdated(Conference conference) {

    }

    private void onCallStatus(final String json) {
    }

    /**
     * key must equal the current conference id; a mismatched, empty or stale key does nothing.
     */
    public void terminateCall(String key) {
        // While a terminate request is pending, repeated calls are ignored.
        if (null != terminateTimeoutTask) {
            return;
        }
        LogUtil.i(TAG,"terminateCall");
        if (TextUtils.isEmpty(key) || null == currentSession || null == currentSession.conference
                || null == currentSession.conference || !key.equals(currentSession.conference.conferenceId)) {
            return;
        }
        // The 10 s terminate timeout is armed before sendEnd, so an end request that never gets an
        // answer is still reported as TerminateTimeout.
        terminateTimeoutTask = new TerminateTimeoutTask();
        ThreadUtil.schedule(terminateTimeoutTask, TERMINATE_TIMEOUT_MS);
        SignalingAgent.getInstance().sendEnd(currentSession.conference.number);
    }

    public View getLocalView2() {
        return RTCService.getInstance().getLocalView();
    }
    public View getRemoteView2() {
        return RTCService.getInstance().getRemoteView();
    }

    /**
     * Each timeout task posts its failure report to the UI thread and then clears its own field,
     * so the same timeout can be armed again.
     */
    class RingTimeoutTask implements Runnable {
        @Override
        public void run() {
            LogUtil.e(TAG, "Ring timeout");
            UIHandler.run(new Runnable() {
                @Override
                public void run() {
                    String callee = null;
                    // The callee is read only when the engine session still has a conference and a
                    // callee; otherwise the failure is reported with a null number.
                    if (CubeEngine.getInstance().getSession().conference != null && CubeEngine.getInstance().getSession().call.getCallee() != null) {
                        callee = CubeEngine.getInstance().getSession().call.getCallee().cubeId;
                    }
                    fireCallFailed(callee, new CubeError(CubeErrorCode.AnswerTimeout.code,"AnswerTimeout"));
                }
            });
            // fireCallFailed already cancels all timeouts on the UI thread; this call also clears
            // the call timeout right away on the timer thread.
            cancelCallTimeout();
        }
    }

    private RingTimeoutTask ringTimeoutTask = null;

    class CallTimeoutTask implements Runnable {
        @Override
        public void run() {
            LogUtil.e(TAG, "Call timeout");
            UIHandler.run(new Runnable() {
                @Override
                public void run() {
                    // Reports the engine session's conference id when one exists, otherwise a null
                    // id with a shorter message.
                    if (CubeEngine.getInstance().getSession().conference != null) {
                        fireCallFailed(CubeEngine.getInstance().getSession().conference.conference.conferenceId, new CubeError(CubeErrorCode.CallTimeout.code, "CallTimeout, time is over"));
                    } else {

                        LogUtil.e(TAG, "Call timeout conference 为 null");
                        fireCallFailed(null, new CubeError(CubeErrorCode.CallTimeout.code, "CallTimeout"));
                    }
                }
            });
            cancelCallTimeout();
        }
    }

    private CallTimeoutTask callTimeoutTask = null;

    /**
     * Reports AnswerTimeout using the callee from the engine session's call object.
     */
    class AnswerTimeoutTask implements Runnable {
        @Override
        public void run() {
            LogUtil.e(TAG,"Answer Call timeout1");
            UIHandler.run(new Runnable() {
                @Override
                public void run() {
                    fireCallFailed(CubeEngine.getInstance().getSession().call.getCallee().cubeId, new CubeError(CubeErrorCode.AnswerTimeout.code, "AnswerTimeout"));
                }
            });
            cancelAnswerTimeout();
        }
    }

    private AnswerTimeoutTask answerTimeoutTask = null;

    /**
     * Fires when no onInvite or onEnd arrives within 10 s after terminateCall sent its end
     * request.
     */
    class TerminateTimeoutTask implements Runnable {
        @Override
        public void run() {
            LogUtil.e(TAG,"Terminate Call timeout");
            UIHandler.run(new Runnable() {
                @Override
                public void run() {
                    fireCallFailed(CubeEngine.getInstance().getSession().call.getCallee().cubeId, new CubeError(CubeErrorCode.TerminateTimeout.code, "TerminateTimeout"));
                }
            });
            cancelTerminateTimeout();
        }
    }

    private TerminateTimeoutTask terminateTimeoutTask = null;

    /**
     * The four cancel methods are synchronized so a timer thread and the UI thread cannot both
     * cancel and null the same task at once.
     */
    private synchronized void cancelRingTimeout() {
        if (null != ringTimeoutTask) {
            ThreadUtil.cancelSchedule(ringTimeoutTask);
            ringTimeoutTask = null;
        }
    }

    private synchronized void cancelCallTimeout() {
        if (null != callTimeoutTask) {
            ThreadUtil.cancelSchedule(callTimeoutTask);
            callTimeoutTask = null;
        }
    }

    private synchronized void cancelTerminateTimeout() {
        if (null != terminateTimeoutTask) {
            ThreadUtil.cancelSchedule(terminateTimeoutTask);
            terminateTimeoutTask = null;
        }
    }

    private synchronized void cancelAnswerTimeout() {
        if (null != answerTimeoutTask) {
            ThreadUtil.cancelSchedule(answerTimeoutTask);
            answerTimeoutTask = null;
        }
    }

    /**
     * Both directions are handled; an incoming invite makes the new session current, while an
     * outgoing one keeps the session made in makeCall.
     */
    @Override
    public void onInvite(final SignalingWorker worker, final CallDirection direction, final String calleeNumber, final String sdp) {
        LogUtil.d(TAG,"onInvite");
        // Any invite settles a pending terminate request, so its timeout is dropped.
        cancelTerminateTimeout();
        UIHandler.run(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(sdp)) {
                    notifyCallFailed(new CubeError(CubeErrorCode.WorkerStateException.code,"No SDP"));
                    worker.sendEnd(calleeNumber);
                    return;
                }

                ConferenceSession session = new ConferenceSession();

                // Only incoming invites replace currentSession; for outgoing calls the new session
                // is stored in the engine map alone.
                if (direction == CallDirection.Incoming) {
                    currentSession = session;
                    // The null check keeps repeated invites from arming a second 50 s ring
                    // timeout.
                    if (ringTimeoutTask == null) {
                        ringTimeoutTask = new RingTimeoutTask();
                        ThreadUtil.schedule(ringTimeoutTask, RING_TIMEOUT_MS);
                    }
                }
                else if (direction == CallDirection.Outgoing) {
                }
                else {
                    LogUtil.e(TAG, "Call direction error!");
                }

                session.videoEnabled = TextUtils.isEmpty(sdp) ? false : hasVideo(sdp);
                // Stored under calleeNumber, so a later invite for the same number replaces the
                // earlier session in the engine map.
                CubeEngine.getInstance().getSession().conferences.put(calleeNumber, session);
                if (listeners.size() > 0) {
                    for (int i = 0; i < listeners.size(); i++) {
                        // Listeners always get currentSession, which for outgoing calls is the
                        // makeCall session, not the session built here.
                        listeners.get(i).onConferenceStarted(currentSession);
                    }
                }
            }
        });
    }

    /**
     * Looks only for the SDP media line marker; for example an offer containing "m=audio 9 ..."
     * and "m=video 9 ..." returns true, while an audio-only offer returns false.
     */
    private boolean hasVideo(String sdp) {
        boolean video = false;

        if (sdp == null) {
            return false;
        }

        if (sdp.indexOf("m=video") >= 0) {
            video = true;
        }

        return video;
    }

    @Override
    public void onRinging(SignalingWorker worker, final String calleeNumber) {
        LogUtil.d(TAG,"onRinging");
        // Measures the time since startRtc stamped callStartTime.
        LogUtil.i(TAG + "test", "call use time:" + (System.currentTimeMillis() - callStartTime));
        UIHandler.run(new Runnable() {
            @Override
            public void run() {
                if (listeners.size() > 0) {
                    for (int i = 0; i < listeners.size(); i++) {
                    }
                }
            }
        });
    }

    @Override
    public void onInCall(final SignalingWorker worker, final CallDirection direction, final String calleeNumber, String sdp) {
        LogUtil.d(TAG,"onInCall");

        // A connected call makes every pending call, answer, terminate and ring timeout obsolete.
        cancelAllTimeouts();

        ThreadUtil.request(new Runnable() {
            @Override
            public void run() {
                // The responder service runs only for conferences that carry a host, the same
                // condition used to stop it on the end and failure paths.
                if (currentSession != null && currentSession.conference != null
                        && !TextUtils.isEmpty(currentSession.conference.host)) {
                    LogUtil.d(TAG, "onInCall start");
                    ResponderService.getInstance().start(currentSession.conference.host);
                }
            }
        });

        UIHandler.run(new Runnable() {
            @Override
            public void run() {
                if (listeners.size() > 0) {
                    for (int i = 0; i < listeners.size(); i++) {
                        LogUtil.d(TAG, "onInCall onCallConnected");
                        listeners.get(i).onConferenceJoined(currentSession);
                    }
                }
            }
        });
    }

    @Override
    public void onReverseCall(SignalingWorker worker, String calleeNumber, String sdp) {

    }

    @Override
    public void onAnotherCall(SignalingWorker worker, String caller, String displayname, boolean isVideo) {
        LogUtil.i(TAG, "onAnotherCall==> caller=" + caller + "displayname=" + displayname + "isVideo=" + isVideo);
    }

    /**
     * Remote or local hang-up: cancel timers, stop the responder, close RTC, tell listeners and
     * reset, in that order.
     */
    @Override
    public void onEnd(SignalingWorker worker, String calleeNumber, CallAction callAction) {
        LogUtil.d(TAG,"onEnd");
        cancelAllTimeouts();

        ThreadUtil.request(new Runnable() {
            @Override
            public void run() {
                if (currentSession != null && currentSession.conference != null
                        && !TextUtils.isEmpty(currentSession.conference.host)) {
                    ResponderService.getInstance().stop();
                }
            }
        });

        UIHandler.run(new Runnable() {
            @Override
            public void run() {
                RTCService.getInstance().close();

                // Listeners hear onConferenceEnded only while the session user has a cubeId; the
                // reset below runs either way.
                String callerUserId = (CubeEngine.getInstance().getSession().user.cubeId != null ? CubeEngine.getInstance().getSession().user.cubeId : null);

                if (callerUserId != null && listeners.size() > 0) {
                    for (int i = 0; i < listeners.size(); i++) {
                        listeners.get(i).onConferenceEnded(currentSession);
                    }
                }
                // Runs after the listener loop so listeners still see the ending session before it
                // is cleared.
                resetCallState();
            }
        });
    }

    @Override
    public void onProgress(SignalingWorker worker, String calleeNumber) {
        LogUtil.d(TAG,"onProgress");
    }

    @Override
    public void onSignalingFailed(SignalingWorker worker, String calleeNumber, CubeError error) {
        LogUtil.d(TAG,"onSignalingFailed");
        fireCallFailed(calleeNumber, error);
    }

    /**
     * calleeNumber is not used here; unlike a direct notifyCallFailed, this path cancels every
     * timeout before reporting.
     */
    private void fireCallFailed(String calleeNumber, CubeError e) {
        LogUtil.d(TAG,"fireCallFailed");
        cancelAllTimeouts();
        notifyCallFailed(e);
    }

    /**
     * While the device is offline, every error is reported as NetworkNotReachable. Callers that
     * reach this directly, not through fireCallFailed, leave pending timeouts armed; a refused
     * registration goes through fireCallFailed, so a call placed right after it registers again.
     */
    private void notifyCallFailed(CubeError error) {
        LogUtil.i(TAG, "sipCallFailed:" +error.toString());
        ThreadUtil.request(new Runnable() {
            @Override
            public void run() {
                if (currentSession != null && currentSession.conference != null
                        && !TextUtils.isEmpty(currentSession.conference.host)) {
                    ResponderService.getInstance().stop();
                }
            }
        });

        // Any error other than NetworkNotReachable is replaced by it while offline, e.g. a
        // CallTimeout raised with no network reaches listeners as NetworkNotReachable.
        if (!Network.isConnected(CubeEngine.getInstance().getContext()) && error.code != CubeErrorCode.NetworkNotReachable.code) {
            error = new CubeError(CubeErrorCode.NetworkNotReachable.code, "NetworkNotReachable");
        }

        final CubeError finalError = error;

        UIHandler.run(new Runnable() {
            @Override
            public void run() {
                // RTC is closed before listeners hear onConferenceFailed, which may get a null
                // session when the failure came before makeCall created one.
                RTCService.getInstance().close();

                if (listeners != null && listeners.size() > 0) {
                    for (ConferenceListener listener : listeners) {
                        listener.onConferenceFailed(currentSession, finalError);
                    }
                }

                resetCallState();
            }
        });
    }

    @Override
    public void onRtcError(String errorMessage) {
        // RTC errors are reported only when someone is listening and the engine session has at
        // least one call session.
        if (listeners.size() > 0
                && CubeEngine.getInstance().getSession() != null
                && CubeEngine.getInstance().getSession().callSessions.size() > 0) {
            CubeError error = new CubeError(CubeErrorCode.WorkerStateException.code,"rtc error didErrorWithMessage");
            notifyCallFailed(error);
        }
    }

    /**
     * Clears the per-call state so makeCall accepts a new call; the responder is stopped here with
     * no host check.
     */
    private void resetCallState() {
        ThreadUtil.request(new Runnable() {
            @Override
            public void run() {
                ResponderService.getInstance().stop();
            }
        });
        // Clears the engine session's conference too, so the timeout tasks fall back to their null
        // branches if they fire after a reset.
        CubeEngine.getInstance().getSession().conference = null;
        currentSession = null;
        SpUtil.clearOtherICEServer();
    }

    /**
     * Each cancel is a no-op when its task is not armed, so this is harmless to call repeatedly.
     */
    private void cancelAllTimeouts() {
        cancelCallTimeout();
        cancelAnswerTimeout();
        cancelTerminateTimeout();
        cancelRingTimeout();
    }

    /**
     * Loads ICE servers into RTCService: the call list when isCall is true, otherwise the "other"
     * list, with the license list as fallback.
     */
    private void configureIceServers(boolean isCall){

        List<CubeLicense.ICEServer> ICEServerList = new ArrayList<CubeLicense.ICEServer> ();

        // Both lists are JSON strings in SpUtil, converted with GsonUtil into ICEServer objects.
        ICEServerList = isCall ? GsonUtil.toList(SpUtil.getICEServer(), CubeLicense.ICEServer.class) : GsonUtil.toList(SpUtil.getOtherICEServer(), CubeLicense.ICEServer.class);

        if (ICEServerList == null || ICEServerList.isEmpty()) {
            ICEServerList = this.license.getIceServers();
        }

        // With no servers in storage or the license, RTCService keeps its existing ICE
        // configuration, because the return comes before clearICEServer.
        if (ICEServerList == null || ICEServerList.isEmpty()) {
            return;
        }

        // Clearing first keeps servers from a previous call from piling up alongside the new list.
        RTCService.getInstance().clearICEServer();

        int len = ICEServerList.size();
        for (int i = 0; i < len; i++) {

            LogUtil.i(TAG,"isCall:"+isCall+"iceServer:" + ICEServerList.get(i).getHost()+" = "+ICEServerList.get(i).getPort());

            // Each entry passes its host and port twice, together with its username and password.
            RTCService.getInstance().addICEServer(ICEServerList.get(i).getHost(),
                                            ICEServerList.get(i).getPort(),
                                            ICEServerList.get(i).getHost(),
                                            ICEServerList.get(i).getPort(),
                                            ICEServerList.get(i).getUsername(),
                                            ICEServerList.get(i).getPassword());
        }

    }
}
