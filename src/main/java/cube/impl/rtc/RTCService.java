/*
 * Abstract base that links WebRTC session events to the signaling layer and keeps one shared
 * instance of a subclass found by name. Local SDP and ICE candidates go out through
 * SignalingAgent. In async mode the initiator sends its invite as soon as the offer exists and
 * each candidate is sent alone. Otherwise candidates are gathered, and the invite is sent only
 * after gathering finishes. Remote candidates that reach the callee before the call connects are
 * buffered, then applied in onInCall. SSP and SIP mode changes switch between these two styles.
 */
package cube.impl.rtc;

import android.content.Context;
import android.graphics.Point;
import android.view.View;

import cube.data.model.reponse.MEDIA_OPERATE;
import cube.media.ModeChangeListener;
import cube.media.SignalingAgent;
import cube.media.SignalingListener;
import cube.media.SignalingMode;
import cube.media.SignalingWorker;
import cube.service.call.CallAction;
import cube.service.call.CallDirection;
import cube.service.common.model.CubeConfig;
import cube.service.common.model.CubeError;
import cube.utils.log.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public abstract class RTCService implements RTCListener, SignalingListener, ModeChangeListener {

    private final static String TAG = "fldyrtcservice";
    /**
     * Static list shared by all instances; getInstance adds the singleton to it once, guarded by
     * the contains check.
     */
    protected static List<RTCListener> listeners = new ArrayList<>();
    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a
     * half-built instance.
     */
    private volatile static RTCService instance = null;

    /**
     * True on the side that sends the invite with the offer; false on the side that answers with
     * sendIncall.
     */
    protected boolean initiator  = false;
    protected boolean isMux  = false;
    protected String target = null;
    protected String videoType  = VideoType.CAMERA.type;
    /**
     * True: the offer and each local candidate go to the target at once. False: candidates are
     * gathered and the invite waits for onCandidateCompleted.
     */
    protected boolean asyncCandidate = true;
    /**
     * Set to true in SIP mode and false in SSP mode by onModeChanged.
     */
    protected boolean rtcIceDisabled = false;
    /**
     * Null until the first candidate arrives in non-async mode; holds local candidates only in
     * that mode.
     */
    private List<JSONObject> ices = null;
    /**
     * Remote candidates held on the callee before the call is in progress, replayed by onInCall
     * and emptied on close or error.
     */
    private List<JSONObject> receiveCandidates = new ArrayList<>();
    protected String localSdp;
    protected String remoteSdp;
    /**
     * Set by onInCall; from then on the callee applies remote candidates at once instead of
     * buffering them.
     */
    protected boolean isInCall = false;
    protected int cameraId = 1;
    protected int videoW = 640;
    protected int videoH = 480;

    /**
     * If the implementation cannot be loaded or built, the error is logged and null is returned,
     * so a later call tries again. Only a non-null instance is added to listeners and to
     * SignalingAgent's mode and SSP listeners.
     */
    public static RTCService getInstance() {
        if (instance == null) {
            synchronized (RTCService.class) {
                if (null == instance) {
                    try {
                        // Loaded by class name, so this base has no compile-time link to the
                        // implementation; it needs an accessible no-argument constructor.
                        instance = (RTCService) Class.forName("cube.rtc.RTCServiceImpl").newInstance();
                    } catch (InstantiationException e) {
                        LogUtil.e(e);
                    } catch (IllegalAccessException e) {
                        LogUtil.e(e);
                    } catch (ClassNotFoundException e) {
                        LogUtil.e(e);
                    }
                }
                if (null != instance) {
                    if (!listeners.contains(instance)) {
                        listeners.add(instance);
                    }
                    SignalingAgent.getInstance().addModeListener(instance);
                    SignalingAgent.getInstance().addSspListener(instance);
                }
            }
        }
        return instance;
    }

    public abstract void addListener(RTCListener listener);

    public abstract void removeListener(RTCListener listener);

    public abstract void init(Context context);

    public abstract void open(String target, String videoType, boolean videoEnabled, boolean mux, boolean initiator, CubeConfig config);

    public abstract void close();

    public void setAsyncCandidate(boolean asyncCandidate) {
        this.asyncCandidate = asyncCandidate;
    }

    public void setIceDisabled(boolean iceDisabled) {
        this.rtcIceDisabled = iceDisabled;
    }

    public abstract void switchCamera();

    public abstract void changeCaptureFormat(int width, int height, int framerate);

    public abstract void setVideoEnabled(boolean enabled);

    public abstract boolean isVideoEnabled();

    public abstract void setAudioEnabled(boolean enabled);

    public abstract boolean isAudioEnabled();

    public abstract View getLocalView();

    public abstract View getRemoteView();

    public abstract void setLocalViewMirror(boolean mirror);

    public abstract void setRemoteViewMirror(boolean mirror);

    /**
     * 设置 RTC 统计结果是否上报。
     *
     * @param enabled 是否上报。
     * @param time 上报间隔，单位：毫秒。
     */
    public abstract void setStatsReadyEnabled(boolean enabled, long time);

    public abstract void addICEServer(String host, int port, String username, int ttl, String urlsStr, String credential);

    public abstract void clearICEServer();

    protected abstract void setRemoteDescription(String sdp);
    protected abstract void addRemoteIceCandidate(JSONObject candidate);
    protected abstract void removeRemoteIceCandidates(List<JSONObject> candidates);
    protected abstract String getLocalSdp();
    public abstract String getVideoCodec();
    protected abstract Point findAdaptationVideoPreview(int videoWidth, int videoHeight, int desiredWidth);

    @Override
    public void onRtcOpened() {
        LogUtil.i(TAG, "onRtcOpened");
    }

    @Override
    public void onRtcClosed() {
        // Drops buffered remote candidates so they are not replayed into the next call.
        this.receiveCandidates.clear();
        LogUtil.i(TAG, "onRtcClosed");
    }

    @Override
    public void onSdpOffer(String sdp) {
        LogUtil.i(TAG, "onSdpOffer:" + sdp);
        // Only the initiator in async mode sends here. In the other mode the offer is ignored and
        // the invite is sent from onCandidateCompleted, using the SDP that by then holds the
        // gathered candidates.
        if(this.asyncCandidate && initiator) {
            this.localSdp = sdp;
            SignalingAgent.getInstance().sendInvite(target, this.localSdp);
        }
    }

    @Override
    public void onSdpAnswer(String sdp) {
        LogUtil.i(TAG, "onSdpAnswer:" + sdp);
        // The callee replies with sendIncall in either candidate mode.
        if(!initiator){
            this.localSdp = sdp;
            SignalingAgent.getInstance().sendIncall(target, this.localSdp);
        }
    }

    @Override
    public void onCandidateCreated(JSONObject can) {
        // Example: in non-async mode three candidates arrive, so ices is created on the first and
        // holds all three, and nothing is sent.
        if(this.asyncCandidate) {
            SignalingAgent.getInstance().sendCandidate(this.target, can);
        } else {
            if (ices == null) {
                ices = new ArrayList<>();
            }
            ices.add(can);
        }
    }

    @Override
    public void onCandidatesRemoved(List<JSONObject> candidates) {
        // Affects only the gathered list used in non-async mode; candidates already sent in async
        // mode are not withdrawn here.
        if (ices != null) {
            ices.removeAll(candidates);
        }
    }

    @Override
    public void onRtcStatsReady(String type, String id, Map<String, String> dict) {
        LogUtil.i(TAG, "onRtcStatsReady:" + dict.toString());
    }

    @Override
    public void onRtcError(String error) {
        // Errors clear the buffer just as close does, so stale candidates never reach a later
        // call.
        this.receiveCandidates.clear();
        LogUtil.i(TAG, "onRtcError:" + error);
    }

    @Override
    public void onConnected() {
        LogUtil.i(TAG, "onIceConnected:");
    }

    @Override
    public void onCandidateCompleted() {
        // In non-trickle mode the initiator's invite goes out only once gathering is complete,
        // using the SDP from getLocalSdp. If that is null, nothing is sent.
        if(!this.asyncCandidate && initiator) {
            this.localSdp = getLocalSdp();
            LogUtil.i(TAG, "onCandidateCompleted:" + this.localSdp);
            if(this.localSdp != null){
                SignalingAgent.getInstance().sendInvite(this.target, this.localSdp);
            }
        }
    }

    @Override
    public void onDisconnected() {
        LogUtil.i(TAG, "onIceDisconnected:");
    }

    @Override
    public void onModeChanged(SignalingMode mode) {
        // Any other mode leaves both flags as they were.
        if (mode == SignalingMode.SSP) {
            this.setAsyncCandidate(true);
            this.setIceDisabled(false);
        } else if (mode == SignalingMode.SIP) {
            this.setAsyncCandidate(false);
            this.setIceDisabled(true);
        }
    }

    @Override
    public void onStarted(SignalingWorker worker) {

    }

    @Override
    public void onStopped(SignalingWorker worker) {

    }

    @Override
    public void onInvite(SignalingWorker worker, CallDirection direction, String caller, String sdp) {
        // Only incoming invites store the caller's SDP; an outgoing invite leaves remoteSdp
        // unchanged.
        if (CallDirection.Incoming == direction) {
            this.remoteSdp = sdp;
        }
    }

    @Override
    public void onRinging(SignalingWorker worker, String caller) {

    }

    @Override
    public void onInCall(SignalingWorker worker, CallDirection direction, String caller, String sdp) {
        // isInCall is set first so candidates that arrive later skip the buffer. On outgoing calls
        // the answer is applied as the remote description before buffered candidates are added,
        // since WebRTC needs a remote description before remote candidates.
        this.isInCall = true;
        this.remoteSdp = sdp;
        if (CallDirection.Outgoing == direction) {
            this.setRemoteDescription(this.remoteSdp);
        }
        // The buffer is not emptied after replay; onRtcClosed and onRtcError clear it.
        if (this.receiveCandidates != null) {
            for (JSONObject candidate : this.receiveCandidates) {
                this.addRemoteIceCandidate(candidate);
            }
        }
    }

    @Override
    public void onReverseCall(SignalingWorker worker, String caller, String sdp) {

    }

    @Override
    public void onAnotherCall(SignalingWorker worker, String caller, String displayName, boolean isVideo) {

    }

    @Override
    public void onEnd(SignalingWorker worker, String caller, CallAction action) {
        // The remote end ending the call and a signaling failure both tear down the RTC session
        // through the subclass's close.
        this.close();
    }

    @Override
    public void onProgress(SignalingWorker worker, String caller) {

    }

    @Override
    public void onSignalingFailed(SignalingWorker worker, String caller, CubeError error) {
        this.close();
    }

    @Override
    public void onCandidate(SignalingWorker worker, String caller, JSONObject candidate) {
        // Example: a callee gets two candidates before onInCall, so both are buffered and added in
        // order once the call connects. The initiator, or a callee already in call, adds each
        // candidate at once.
        if (!initiator && !isInCall) {
            this.receiveCandidates.add(candidate);
        } else {
            this.addRemoteIceCandidate(candidate);
        }
    }

    @Override
    public void onMediaConsult(SignalingWorker worker, String caller, MEDIA_OPERATE mOperate) {

    }
}
