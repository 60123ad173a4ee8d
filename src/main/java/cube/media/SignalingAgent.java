/*
 * Puts two call-signaling workers, CallSignaling for SSP and SipWorker for SIP, behind one
 * SignalingWorker interface. Sends such as sendInvite go to the worker that matches mode. Worker
 * events come back through the SignalingListener methods, update that protocol's SignalingState,
 * and reach the listener list of the same protocol only while it is the active mode. The mode
 * changes when both states are None, or when an incoming invite arrives on the other protocol
 * while the active one is idle. Without SIP support, sipWorker is never created and the agent
 * stays on SSP.
 */
package cube.media;

import cube.data.model.reponse.MEDIA_OPERATE;
import cube.service.call.CallAction;
import cube.service.call.CallDirection;
import cube.service.common.model.CubeError;
import cube.utils.SpUtil;
import cube.utils.log.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 呼叫信令控制器
 */
public class SignalingAgent implements SignalingListener, SignalingWorker {

    private final static String TAG = "fldyagent";

    /**
     * SIP协议
     */
    public final static int MODE_SIP = 1;

    /**
     * SSP协议
     */
    public final static int MODE_SSP = 2;

    /**
     * Chooses the worker for sends and which events are forwarded; it starts as SSP.
     */
    private int mode = MODE_SSP;

    private boolean started = false;

    private SipWorker sipWorker;
    /**
     * Per-protocol call state: set to Invite, Ringing or InCall as events arrive, and back to None
     * on end, failure or stop. switchMode refuses while either one is not None.
     */
    private SignalingState sipState;

    private CallSignaling sspWorker;
    private SignalingState sspState;

    /**
     * The agent forwards an event only to the list of the active mode, passing itself as the
     * worker.
     */
    private List<SignalingListener> sspListeners = new ArrayList<>();
    private List<SignalingListener> sipListeners = new ArrayList<>();

    private List<ModeChangeListener> modeListeners = new ArrayList<>();

    private static volatile SignalingAgent instance = null;

    public static SignalingAgent getInstance() {
        if (null == instance) {
            synchronized (SignalingAgent.class) {
                if (null == instance) {
                    LogUtil.i(TAG, "SignalingAgent:new");
                    instance = new SignalingAgent();
                }
            }
        }

        return instance;
    }

    /**
     * Fixed in the constructor from SpUtil; when true, sipWorker stays null and getSipWorker
     * returns null.
     */
    private boolean sipNotSupported = true;

    /**
     * The agent registers itself as listener of each worker it creates, so all worker events pass
     * through it.
     */
    private SignalingAgent() {
        sipNotSupported =!SpUtil.isSupportSip();

        if(sipNotSupported) //不支持sip, 直接 ssp
        {
            this.sspState = SignalingState.None;
            this.sspWorker = new CallSignaling();
            sspWorker.setListener(this);
        }
        else
        {
            this.sspState = SignalingState.None;
            this.sspWorker = new CallSignaling();
            sspWorker.setListener(this);

            this.sipState = SignalingState.None;
            this.sipWorker = new SipWorker(null, 0);
            sipWorker.setCallListener(this);
        }
    }

    /**
     * 切换工作模式
     * @return
     */
    public boolean switchMode(int mode) {
        // Without SIP the argument is ignored: the call forces SSP and succeeds only when the SSP
        // state is None.
        if(sipNotSupported) // 如果不支持sip协议, 直接使用ssp
        {
            if(this.sspState != SignalingState.None){
                return false;
            }else{
                this.mode = MODE_SSP;
                notifyModeChanged(this.mode);
                return true;
            }
        }

        // 有通话状态，不能更改
        if (this.sipState != SignalingState.None || this.sspState != SignalingState.None) {
            return false;
        }

        // Stored as given; a value other than MODE_SIP or MODE_SSP makes isReady and the send
        // methods return false.
        this.mode = mode;

        // Listeners are notified even when the mode did not change.
        notifyModeChanged(this.mode);
        return true;
    }

    /**
     * Maps the int to SignalingMode; any value other than MODE_SIP is reported as SSP.
     */
    private void notifyModeChanged(int mode) {
        SignalingMode signalingMode = SignalingMode.SSP;
        if (mode == MODE_SSP) {
            signalingMode = SignalingMode.SSP;
        } else if (mode == MODE_SIP) {
            signalingMode = SignalingMode.SIP;
        }

        if (!modeListeners.isEmpty()) {
            for (ModeChangeListener listener : modeListeners) {
                listener.onModeChanged(signalingMode);
            }
        }
    }

    @Override
    public boolean start() {
        // Set before the workers start and left true even if a start fails.
        started = true;

        if(sipNotSupported) { // 只使用ssp
            sspWorker.setListener(this);
            return sspWorker.start();
        }

        sspWorker.setListener(this);
        sipWorker.setCallListener(this);
        // Both workers are started even if SIP fails; the result is true only when both succeed.
        boolean sipResult = sipWorker.start();
        boolean sspResult = sspWorker.start();
        if (sipResult && sspResult) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Detaches the agent from each worker before stopping it, then resets both states to None so
     * switchMode is allowed again.
     */
    @Override
    public void stop() {
        if(sipNotSupported) {
            if (null != sspWorker) {
                sspWorker.clearListener(this);
                sspWorker.stop();
            }
        }else{
            if (null != sspWorker) {
                sspWorker.clearListener(this);
                sspWorker.stop();
            }

            if (null != sipWorker) {
                sipWorker.clearCallListener(this);
                sipWorker.stop();
            }
        }

        started = false;
        this.sspState = SignalingState.None;
        this.sipState = SignalingState.None;
    }

    public boolean isStarted() {
        return this.started;
    }

    @Override
    public boolean isReady() {
        // Reports only on the worker of the current mode.
        switch (mode) {
            case SignalingAgent.MODE_SIP:
                return sipWorker.isReady();
            case SignalingAgent.MODE_SSP:
                return sspWorker.isReady();
            default:
                return false;
        }
    }

    /**
     * Always asks the SSP worker, whatever the mode.
     */
    @Override
    public boolean isSspActive() {
        return this.sspWorker.isSspActive();
    }

    /**
     * Null and duplicates are ignored here and in the other add methods.
     */
    public void addSspListener(SignalingListener l) {
        if (null != l && !sspListeners.contains(l)) {
            sspListeners.add(l);
        }
    }

    public void removeSspListener(SignalingListener l) {
        if (null != l) {
            sspListeners.remove(l);
        }
    }

    public void addSipListener(SignalingListener l) {
        if (null != l && !sipListeners.contains(l)) {
            sipListeners.add(l);
        }
    }

    public void removeSipListener(SignalingListener l) {
        if (null != l) {
            sipListeners.remove(l);
        }
    }

    public void addModeListener(ModeChangeListener l) {
        if (null != l && !modeListeners.contains(l)) {
            modeListeners.add(l);
        }
    }

    public void removeModeListener(ModeChangeListener l) {
        if (null != l) {
            modeListeners.remove(l);
        }
    }

    @Override
    public boolean sendInvite(String peer, String sdp) {
        // The full SDP goes to the info log before routing by mode.
        LogUtil.i(TAG,  "sendInvite:\n" + sdp);
        switch (mode) {
            case SignalingAgent.MODE_SIP:
                return sipWorker.sendInvite(peer, sdp);
            case SignalingAgent.MODE_SSP:
                return this.sspWorker.sendInvite(peer, sdp);
            default:
                return false;
        }
    }

    @Override
    public boolean sendIncall(String peer, String sdp) {
        switch (mode) {
            case SignalingAgent.MODE_SIP:
                return sipWorker.sendIncall(peer, sdp);
            case SignalingAgent.MODE_SSP:
                return sspWorker.sendIncall(peer, sdp);
            default:
                return false;
        }
    }

    @Override
    public boolean sendEnd(String peer) {
        switch (mode) {
            case SignalingAgent.MODE_SIP:
                return sipWorker.sendEnd(peer);
            case SignalingAgent.MODE_SSP:
                return sspWorker.sendEnd(peer);
            default:
                return false;
        }
    }

    @Override
    public boolean sendCandidate(String peer, JSONObject iceCandidate) {
        switch (mode) {
            case SignalingAgent.MODE_SIP:
                return sipWorker.sendCandidate(peer, iceCandidate);
            case SignalingAgent.MODE_SSP:
                return sspWorker.sendCandidate(peer, iceCandidate);
            default:
                return false;
        }
    }

    @Override
    public void onStarted(SignalingWorker worker) {
        // Does not check which worker reported the start; the listeners of the active mode get it
        // either way.
        if (mode == MODE_SSP) {
            for (int i = 0; i < sspListeners.size(); ++i) {
                sspListeners.get(i).onStarted(this);
            }
        } else if (mode == MODE_SIP) {
            for (int i = 0; i < sipListeners.size(); ++i) {
                sipListeners.get(i).onStarted(this);
            }
        }
    }

    @Override
    public void onStopped(SignalingWorker worker) {
        if (mode == MODE_SSP) {
            for (int i = 0; i < sspListeners.size(); ++i) {
                sspListeners.get(i).onStopped(this);
            }
        } else if (mode == MODE_SIP) {
            for (int i = 0; i < sipListeners.size(); ++i) {
                sipListeners.get(i).onStopped(this);
            }
        }
    }

    @Override
    public void onInvite(SignalingWorker worker, CallDirection callDirection, String peer, String sdp) {
        // 当有呼入时切换模式
        // 如果双方模式不一致, 改变自身状态
        // 如果双方模式一致, 且正在呼叫过程中, 挂断新的呼入
        if (callDirection == CallDirection.Incoming) {

            // 已经在ssp通话中, 不响应其他的呼入sip请求
            if (MODE_SSP == this.mode && this.sspState !=  SignalingState.None) {
                // Example: with mode SSP and sspState Ringing, an incoming SIP invite is ended
                // through sipWorker and never reaches listeners.
                if (worker instanceof SipWorker) {
                    this.sipWorker.sendEnd(peer);
                    return;
                }
            }

            // 已经在sip通话中, 不响应其他的呼入ssp请求
            if (MODE_SIP == this.mode && this.sipState != SignalingState.None) {
                if (worker instanceof CallSignaling) {
                    this.sspWorker.sendEnd(peer);
                    return;
                }
            }

            // Any worker that is not CallSignaling counts as SIP. Past the checks above, a switch
            // here means the active protocol was idle, so the new invite is then recorded and
            // forwarded below.
            int workerMode = worker instanceof CallSignaling ? MODE_SSP : MODE_SIP;
            if (workerMode != this.mode) {
                LogUtil.i("Signaling agent switch mode");
                this.mode = workerMode;
                this.notifyModeChanged(this.mode);
            }
        }

        // An invite from a worker whose protocol is not the active mode is dropped without a state
        // change.
        if (worker instanceof CallSignaling) {
            if (MODE_SSP == this.mode) {
                this.sspState = SignalingState.Invite;
                if (null != sspListeners) {
                    for (int i = 0; i < sspListeners.size(); ++i) {
                        sspListeners.get(i).onInvite(this, callDirection, peer, sdp);
                    }
                }
            }
        } else if (worker instanceof SipWorker) {
            if (MODE_SIP == this.mode) {
                this.sipState = SignalingState.Invite;
                if (null != this.sipListeners) {
                    for (int i = 0; i < sipListeners.size(); ++i) {
                        sipListeners.get(i).onInvite(this, callDirection, peer, sdp);
                    }
                }
            }
        }
    }

    @Override
    public void onRinging(SignalingWorker worker, String peer) {
        // Same rule as onInvite: the state is updated and listeners are called only for the worker
        // of the active mode.
        if (worker instanceof CallSignaling) {
            if (MODE_SSP == this.mode) {
                this.sspState = SignalingState.Ringing;
                if (null != sspListeners) {
                    for (int i = 0; i < sspListeners.size(); ++i) {
                        sspListeners.get(i).onRinging(this, peer);
                    }
                }
            }
        } else if (worker instanceof SipWorker) {
            if (MODE_SIP == this.mode) {
                this.sipState = SignalingState.Ringing;
                if (null != sipListeners) {
                    for (int i = 0; i < sipListeners.size(); ++i) {
                        sipListeners.get(i).onRinging(this, peer);
                    }
                }
            }
        }
    }

    @Override
    public void onInCall(SignalingWorker worker, CallDirection callDirection, String peer, String sdp) {
        if (worker instanceof CallSignaling) {
            if (MODE_SSP == this.mode) {
                this.sspState = SignalingState.InCall;
                if (null != sspListeners) {
                    for (int i = 0; i < sspListeners.size(); ++i) {
                        sspListeners.get(i).onInCall(this, callDirection, peer, sdp);
                    }
                }
            }
        } else if (worker instanceof SipWorker) {
            if (MODE_SIP == this.mode) {
                this.sipState = SignalingState.InCall;
                if (null != sipListeners) {
                    for (int i = 0; i < sipListeners.size(); ++i) {
                        sipListeners.get(i).onInCall(this, callDirection, peer, sdp);
                    }
                }
            }
        }
    }

    @Override
    public void onReverseCall(SignalingWorker worker, String peer, String sdp) {
        // Forwarded without any state change.
        if (worker instanceof CallSignaling) {
            if (MODE_SSP == this.mode) {
                if (null != sspListeners) {
                    for (int i = 0; i < sspListeners.size(); ++i) {
                        sspListeners.get(i).onReverseCall(this, peer, sdp);
                    }
                }
            }
        } else if (worker instanceof SipWorker) {
            if (MODE_SIP == this.mode) {
                if (null != sipListeners) {
                    for (int i = 0; i < sipListeners.size(); ++i) {
                        sipListeners.get(i).onReverseCall(this, peer, sdp);
                    }
                }
            }
        }
    }

    @Override
    public void onAnotherCall(SignalingWorker worker, String peer, String phone, boolean hasVideo) {
        // Unlike the other callbacks, listeners receive the originating worker instead of the
        // agent.
        if (worker instanceof CallSignaling) {
            if (MODE_SSP == this.mode) {
                if (null != sspListeners) {
                    for (int i = 0; i < sspListeners.size(); ++i) {
                        sspListeners.get(i).onAnotherCall(worker, peer, phone, hasVideo);
                    }
                }
            }
        } else if (worker instanceof SipWorker) {
            if (MODE_SIP == this.mode) {
                if (null != sipListeners) {
                    for (int i = 0; i < sipListeners.size(); ++i) {
                        sipListeners.get(i).onAnotherCall(worker, peer, phone, hasVideo);
                    }
                }
            }
        }
    }

    /**
     * @param action - 当前呼叫在engine流程中的位置
     */
    @Override
    public void onEnd(SignalingWorker worker, String peer, CallAction action) {
        if (worker instanceof CallSignaling) {
            if (MODE_SSP == this.mode) {
                // The state is End while listeners run and None afterwards, so a listener calling
                // switchMode from inside onEnd is refused.
                this.sspState = SignalingState.End;
                if (null != sspListeners) {
                    for (int i = 0; i < sspListeners.size(); ++i) {
                        sspListeners.get(i).onEnd(this, peer, action);
                    }
                }
                this.sspState = SignalingState.None;
            }
        } else if (worker instanceof SipWorker) {
            if (MODE_SIP == this.mode) {
                this.sipState = SignalingState.End;
                if (null != sipListeners) {
                    for (int i = 0; i < sipListeners.size(); ++i) {
                        sipListeners.get(i).onEnd(this, peer, action);
                    }
                }
                this.sipState = SignalingState.None;
            }
        }
    }

    @Override
    public void onProgress(SignalingWorker worker, String peer) {
        if (worker instanceof CallSignaling) {
            if (MODE_SSP == this.mode) {
                if (null != sspListeners) {
                    for (int i = 0; i < sspListeners.size(); ++i) {
                        sspListeners.get(i).onProgress(this, peer);
                    }
                }
            }
        } else {
            if (MODE_SIP == this.mode) {
                if (null != sipListeners) {
                    for (int i = 0; i < sipListeners.size(); ++i) {
                        sipListeners.get(i).onProgress(this, peer);
                    }
                }
            }
        }
    }

    @Override
    public void onSignalingFailed(SignalingWorker worker, String peer, CubeError error) {
        if (worker instanceof CallSignaling) {
            if (MODE_SSP == this.mode) {
                // Reset to None before listeners run, so the failed call no longer blocks
                // switchMode.
                this.sspState = SignalingState.None;
                if (null != sspListeners) {
                    for (int i = 0; i < sspListeners.size(); ++i) {
                        sspListeners.get(i).onSignalingFailed(this, peer, error);
                    }
                }
            }
        } else if (worker instanceof SipWorker) {
            if (MODE_SIP == this.mode) {
                this.sipState = SignalingState.None;
                if (null != sipListeners) {
                    for (int i = 0; i < sipListeners.size(); ++i) {
                        sipListeners.get(i).onSignalingFailed(this, peer, error);
                    }
                }
            }
        }
    }

    @Override
    public void onCandidate(SignalingWorker worker, String peer, JSONObject iceCandidate) {
        // Goes to the SSP listeners whatever the worker or mode; onMediaConsult does the same.
        if (null != sspListeners) {
            for (int i = 0; i < sspListeners.size(); ++i) {
                sspListeners.get(i).onCandidate(this, peer, iceCandidate);
            }
        }
    }

    /**
     * Applies to each worker that exists, not only the active one.
     */
    public void setMuted(boolean mute) {
        if(sipNotSupported) {
            if (null != this.sspWorker)
                this.sspWorker.setMuted(mute);
        }else{
            if (null != this.sspWorker)
                this.sspWorker.setMuted(mute);

            if (null != this.sipWorker)
                this.sipWorker.setMuted(mute);
        }
    }

    public void setDefaultMode(int mode) {
    }

    @Override
    public void onMediaConsult(SignalingWorker worker, String peer, MEDIA_OPERATE mOperate) {
        if (null != sspListeners) {
            for (int i = 0; i < sspListeners.size(); ++i) {
                sspListeners.get(i).onMediaConsult(this, peer, mOperate);
            }
        }
    }

    @Override
    public boolean sendMediaConsult(String peer, MEDIA_OPERATE mOperate) {
        // Always uses SSP, regardless of mode.
        return this.sspWorker.sendMediaConsult(peer, mOperate);
    }

    public SipWorker getSipWorker() {
        return this.sipWorker;
    }

    public CallSignaling getSspWorker() {
        return this.sspWorker;
    }
}
