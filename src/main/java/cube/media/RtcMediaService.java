/*
 * Fronts the app-facing media API by forwarding each request to the RTC engine singleton, the
 * signaling agent, the voice and video recorders, and an audio-device manager. start() brings up
 * signaling and the RTC engine and registers this object as a listener on both, and stop() undoes
 * those steps. Engine callbacks drive the rest: onRtcOpened starts the audio manager and
 * subscribes to ResponderService, and onRtcClosed reverses that and clears the quality callback.
 * Recording, picture, camera, video-toggle, frame-rate and quality events go out to every
 * registered MediaListener, and most of those notifications are handed to UIHandler. Peer
 * media-consult messages toggle local video, and switchMediaState sends the matching consult to
 * the peer.
 */
package cube.media;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;

import cube.core.CubeService;
import cube.data.model.reponse.MEDIA_OPERATE;
import cube.impl.license.CubeLicense;
import cube.impl.rtc.MediaCallback;
import cube.impl.rtc.RTCService;
import cube.service.CubeEngine;
import cube.service.call.model.CallSession;
import cube.service.common.CubeCallback;
import cube.service.common.model.CubeError;
import cube.service.common.model.CubeErrorCode;
import cube.service.conference.model.ConferenceSession;
import cube.service.media.CubeMediaQuality;
import cube.service.media.MediaListener;
import cube.service.media.MediaQuality;
import cube.service.media.MediaRecordType;
import cube.service.media.MediaService;
import cube.service.media.TakePictureListener;
import cube.service.media.VideoRecordListener;
import cube.service.media.VoiceRecordListener;
import cube.service.message.model.VideoClipMessage;
import cube.service.message.model.VoiceClipMessage;
import cube.utils.UIHandler;
import cube.utils.log.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One object plays several roles: it is the public MediaService and also the callback target for
 * the RTC engine, the signaling agent, the audio manager and ResponderService.
 */
public class RtcMediaService extends BaseMediaService implements CubeService, MediaCallback, AudioDeviceManager.Callback, ProgressListener, StatusListener, MediaService {

    /**
     * Debug TAG.
     */
    private final static String TAG = "fldyrtcmedia";

    //下层操作属性

    /**
     * SDK license.
     */
    private CubeLicense cubeLicense = null;

    /**
     * System context.
     */
    private Context context = null;

    /**
     * 通知媒体数据代理
     */
    private List<MediaListener> mediaListeners = new ArrayList<>();

    /**
     * Debug monitor.
     */
    private DebugMonitor debugMonitor;

    /**
     * audio manager.
     */
    private AudioDeviceManager audioManager;

    /**
     * media quality callback
     */
    private CubeCallback<CubeMediaQuality> qualityCallback;


    /**
     * Constructor.
     *
     * @param context
     */
    public RtcMediaService(Context context) {
        // The context is kept for RTC init, the audio manager and the recorder previews, so it
        // must stay valid for as long as the service lives.
        this.context = context;
        LogUtil.i(TAG, "MediaService:new");
    }

    /**
     * Set cube service license.
     *
     * @param license
     */
    public void setLicense(CubeLicense license) {
        this.cubeLicense = license;
    }

    /**
     * Start cube service.
     */
    public void start() {
        // Signaling is started before the RTC engine is initialised, and listeners are registered
        // only after both steps, so a second start() re-registers this object but does not restart
        // signaling.
        startSignaling();
        initRtc();
        SignalingAgent.getInstance().addSspListener(this);
        RTCService.getInstance().addListener(this);
    }

    private void startSignaling() {
        // The isStarted guard lets several services share the one SignalingAgent without starting
        // it twice.
        if (!SignalingAgent.getInstance().isStarted()) {
            SignalingAgent.getInstance().start();
        }
    }

    private void initRtc() {
        RTCService.getInstance().init(this.context);
    }

    /**
     * Stop cube service.
     */
    public void stop() {
        // Teardown runs in reverse order of start(). The RTC close is handed to UIHandler, so it
        // can complete after stop() has already unregistered the listeners.
        closeRtc();
        stopSignaling();
        SignalingAgent.getInstance().removeSspListener(this);
        RTCService.getInstance().removeListener(this);
    }

    private void stopSignaling() {
        if (SignalingAgent.getInstance().isStarted()) {
            SignalingAgent.getInstance().stop();
        }
    }

    private void closeRtc() {
        UIHandler.run(new Runnable() {
            @Override
            public void run() {
                RTCService.getInstance().close();
            }
        });
    }


    public void enableVideo() {
        RTCService.getInstance().setVideoEnabled(true);
    }

    public void disableVideo() {
        RTCService.getInstance().setVideoEnabled(false);
    }

    public boolean isVideoDisabled() {
        return !RTCService.getInstance().isVideoEnabled();
    }

    public void switchCamera2() {
        // This is silently a no-op while video is disabled. No listener is told, unlike
        // switchCameraWithIndex.
        if (isVideoDisabled()) return;
        UIHandler.run(new Runnable() {
            @Override
            public void run() {
                RTCService.getInstance().switchCamera();
            }
        });
    }

    public void changeCaptureFormat2(int width, int height, int framerate) {
        RTCService.getInstance().changeCaptureFormat(width, height, framerate);
    }

    public String getVideoCodec2() {
        return RTCService.getInstance().getVideoCodec();
    }

    public String getAudioCodec2() {
        // Unlike getVideoCodec2, the audio codec comes from the engine configuration and not from
        // the live RTC engine.
        return CubeEngine.getInstance().getCubeConfig().getAudioCodec();
    }

    private void startAudioManager() {
        // The null check makes repeated onRtcOpened calls reuse one manager. Only stopAudioManager
        // clears the field so that a new one can be created.
        if (null == audioManager) {
            audioManager = AudioDeviceManager.create(context);
            LogUtil.d(TAG, "Starting the audio manager...");
            // Device-change events are routed to the private handler below, which only logs them.
            // Passing this registers the service as the manager's Callback as well.
            audioManager.start(new AudioDeviceManager.AudioDeviceListener() {
                @Override
                public void onAudioDevicesChanged(AudioDeviceManager.AudioDevice audioDevice, Set<AudioDeviceManager.AudioDevice> set) {
                    RtcMediaService.this.onAudioDevicesChanged(audioDevice, set);
                }
            }, this);
        }
    }

    private void onAudioDevicesChanged(final AudioDeviceManager.AudioDevice audioDevice, Set<AudioDeviceManager.AudioDevice> availableDevices) {
        LogUtil.d(TAG, "onAudioManagerDevicesChanged: " + availableDevices + ", selected: " + audioDevice);
    }

    private void stopAudioManager() {
        UIHandler.run(new Runnable() {
            @Override
            public void run() {
                // The field is re-checked inside the task because onRtcClosed may run before any
                // manager was created.
                if(null != audioManager) {
                    audioManager.stop();
                    audioManager = null;
                }
            }
        });
    }

    /**
     * A device can be selected only while an audio manager exists, meaning between onRtcOpened and
     * onRtcClosed. At any other time the request is dropped without notice.
     */
    private void applyAudioDevice(final AudioDeviceManager.AudioDevice targetDevice) {
        UIHandler.run(new Runnable() {
            @Override
            public void run() {
                if(audioManager != null) {
                    LogUtil.i(TAG,"===>rtpAudioManager:"+targetDevice);
                    audioManager.select(targetDevice);
                    if(mediaListeners.size()>0){
                        for (int i = 0; i < mediaListeners.size(); i++) {
                            if(isSpeakerPhone()){
                            }
                        }
                    }
                }
            }
        });
    }

    private AudioDeviceManager.AudioDevice getAudioDevice() {
        // Without a manager the earpiece is reported. For that reason isSpeakerPhone returns false
        // before the engine opens and after it closes.
        if (audioManager == null) {
            return AudioDeviceManager.AudioDevice.EARPIECE;
        }
        else {
            return audioManager.getSelected();
        }
    }

    public boolean addMediaListener(final MediaListener l) {
        // A listener that is already registered is rejected with false. Each new listener also
        // subscribes this service to ResponderService so that progress and speaker events arrive.
        if(!mediaListeners.contains(l)){
            ResponderService.getInstance().addListener(this);
            return mediaListeners.add(l);
        }
        return false;
    }

    public boolean removeMediaListener(final MediaListener l) {
        if (mediaListeners != null)
            return mediaListeners.remove(l);
        return false;
    }

    public boolean startVoiceRecord(VoiceRecordListener listener) {
        // Recording needs mounted external storage. Otherwise false is returned without touching
        // the recorder or any listener.
        String state = Environment.getExternalStorageState();
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            return false;
        }
        // Listeners are notified only when the recorder actually started. The volume they receive
        // is VoiceRecorder.volume read once at start and cast to int.
        boolean flag = VoiceRecorder.startRecord(context, listener);
        if (mediaListeners.size() > 0 && flag) {
            for (int i = 0; i < mediaListeners.size(); i++) {
                mediaListeners.get(i).onRecordStarted(MediaRecordType.Audio, 0l);
                mediaListeners.get(i).onRecordVolumeChange(MediaRecordType.Audio, (int) VoiceRecorder.volume);
            }
        }
        return flag;
    }

    public VoiceClipMessage stopVoiceRecord() {
        // A null clip from the recorder is reported to listeners as VoiceClipTooShort, and null is
        // still returned to the caller.
        VoiceClipMessage clipMessage = VoiceRecorder.stopRecord();
        if (mediaListeners.size() > 0) {
            if (null != clipMessage) {
                for (int i = 0; i < mediaListeners.size(); i++) {
                    mediaListeners.get(i).onRecordStopped(MediaRecordType.Audio, VoiceRecorder.voiceFile, VoiceRecorder.duration, 0l);
                }
            } else {
                for (int i = 0; i < mediaListeners.size(); i++) {
                    mediaListeners.get(i).onMediaFailed(new CubeError(CubeErrorCode.VoiceClipTooShort.code,"voice too short"));
                }
            }
        }
        return clipMessage;
    }

    public VoiceClipMessage loadVoiceClip(String receiver) {
        // This stops the recording for a given receiver without notifying any MediaListener,
        // unlike stopVoiceRecord.
        return VoiceRecorder.stopRecordWithReceiver(receiver);
    }

    public void discardVoiceRecord() {
        // Listeners hear about the discard before the recorder is cancelled. discardVideoRecording
        // uses the opposite order.
        if (mediaListeners.size() > 0) {
            for (int i = 0; i < mediaListeners.size(); i++) {
                mediaListeners.get(i).onRecordDiscarded(MediaRecordType.Audio);
            }
        }
        VoiceRecorder.cancelRecord();
    }

    public View getDefaultVideoView() {
        // Camera id 0 is used as the default preview.
        return getVideoView(0);
    }

    public View getVideoView(int cameraId) {
        return VideoRecorder.createPreviewForCamera(context, cameraId);
    }

    public boolean startVideoRecordAt(int cameraId) {
        // Only the camera id is set here. Recording itself begins with startVideoRecord or
        // startRecording.
        return VideoRecorder.setCameraId(cameraId);
    }

    public boolean deleteVideoClip(String receiver) {
        return VideoRecorder.deleteVideoClip(receiver);
    }

    public boolean startVideoRecord(VideoRecordListener listener) {
        boolean flag = VideoRecorder.startRecord(listener);
        if (mediaListeners.size() > 0 && flag) {
            for (int i = 0; i < mediaListeners.size(); i++) {
                mediaListeners.get(i).onRecordStarted(MediaRecordType.Video, 0l);
            }
        }
        return flag;
    }

    public VideoClipMessage stopVideoRecord() {
        // There are no listener notifications here. stopVideoRecording is the variant that reports
        // success or a too-short clip.
        return VideoRecorder.stopRecord();
    }

    public VideoClipMessage loadVideoClip(String receiver) {
        return VideoRecorder.stopRecordWithReceiver(receiver);
    }

    public void discardVideoRecord() {
        // Cancels without notifying listeners. discardVideoRecording is the notifying variant.
        VideoRecorder.cancelRecord();
    }

    public boolean takePicture(TakePictureListener listener) {
        // On success, listeners receive VideoRecorder.lastImageFile as the captured picture.
        boolean flag = VideoRecorder.takePicture(listener);
        if (mediaListeners.size() > 0 && flag) {
            for (int i = 0; i < mediaListeners.size(); i++) {
                mediaListeners.get(i).onTakeCapturePicture(MediaRecordType.Video, VideoRecorder.lastImageFile);
            }
        }
        return flag;
    }

    public MediaQuality getMediaQuality() {
        // evaluateQuality decides from the loss rate and from ResponderService.getMaxDelay(), so
        // the two delay values read here do not affect the result.
        long minValue = ResponderService.getInstance().getMinDelay();
        long maxValue = ResponderService.getInstance().getMaxDelay();
        float lossRate = ResponderService.getInstance().getPacketLossRate();

        return this.evaluateQuality(minValue, maxValue, lossRate);
    }

    public void setQualityCallback(CubeCallback<CubeMediaQuality> callback) {
        this.qualityCallback = callback;
    }

    @Override
    public void onConnected() {
        // 开启 ssrc statsReady 回调
        if (null != this.qualityCallback) {
            // Per-stream stats are switched on only if a quality callback was set before the
            // connection came up, with 5000L as the interval argument. Setting the callback later
            // does not enable them.
            RTCService.getInstance().setStatsReadyEnabled(true, 5000L);
        }
    }

    @Override
    public void onRtcStatsReady(String reportType, String id, Map<String, String> values) {
        // Read once: onRtcClosed may clear the field before the posted task runs.
        final CubeCallback<CubeMediaQuality> callback = qualityCallback;
        try {
            // googRtt is bucketed by these bounds: up to 40 gives PERFECT, 41 to 80 gives GOOD,
            // and 81 to 120 gives NORMAL. Anything higher stays BAD, so for example an rtt of 95
            // gives NORMAL.
            int perfectIntervalMax = 40;
            int goodIntervalMax = 80;
            int normalIntervalMax = 120;

            // Only "ssrc" reports carry the per-stream rtt. Every other report type is ignored.
            if (!TextUtils.equals(reportType, "ssrc")) return;

            // While video is on, audio stream reports are skipped so that the video stream's rtt
            // decides quality. With video off, any ssrc report counts.
            if (isVideoEnabled2()) {
                String mediaType = values.get("mediaType");
                if (TextUtils.equals(mediaType, "audio")) return;
            }

            // A missing or non-numeric googRtt makes Integer.valueOf throw NumberFormatException.
            // The catch block below reports that to the callback as a failure.
            Integer googRtt = Integer.valueOf(values.get("googRtt"));
            LogUtil.i("onRtcStatsReady-----: " + googRtt + " --- type: " + reportType + " --- id: " + id + " \nstates: " + values.toString());
            // BAD is the default, which covers every rtt above 120.
            CubeMediaQuality mediaQuality = CubeMediaQuality.BAD;
            if (googRtt <= perfectIntervalMax) {
                mediaQuality = CubeMediaQuality.PERFECT;
            } else if (googRtt > perfectIntervalMax && googRtt <= goodIntervalMax) {
                mediaQuality = CubeMediaQuality.GOOD;
            } else if (googRtt > goodIntervalMax && googRtt <= normalIntervalMax) {
                mediaQuality = CubeMediaQuality.NORMAL;
            }

            final CubeMediaQuality quality = mediaQuality;
            // If the callback was never set, or onRtcClosed has cleared it, the result is computed
            // but not delivered.
            if (null != callback) {
                UIHandler.run(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSucceed(quality);
                    }
                });
            }

        } catch (Exception e) {
            LogUtil.e(TAG, e.toString());
            // Any exception during evaluation reaches the callback as onFailed with error code 0.
            if (null != callback) {
                UIHandler.run(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFailed(new CubeError(0, "获取媒体质量失败"));
                    }
                });
            }
        }
    }

    public void switchCameraWithIndex(final int index) {
        // The index is not passed to the engine, which simply toggles cameras. The index is only
        // echoed to listeners, who are told right away while the switch itself runs through
        // UIHandler.
        if (isVideoDisabled()) return;
        UIHandler.run(new Runnable() {
            @Override
            public void run() {
                RTCService.getInstance().switchCamera();
            }
        });
        if (mediaListeners.size() > 0) {
            for (int i = 0; i < mediaListeners.size(); i++) {
                mediaListeners.get(i).onCameraSwitched(MediaRecordType.Video, index);
            }
        }
    }

    public boolean startRecording(MediaRecordType type) {
        // VideoRecorder chooses the recording mode from the type, and listeners receive that same
        // type on success.
        boolean flag = VideoRecorder.startRecordWithType(type);
        if (mediaListeners.size() > 0 && flag) {
            for (int i = 0; i < mediaListeners.size(); i++) {
                mediaListeners.get(i).onRecordStarted(type, 0l);
            }
        }
        return flag;
    }

    public void stopVideoRecording() {
        // This mirrors stopVoiceRecord: a null clip reaches listeners as VideoClipTooShort. On
        // success they get the video file and duration, and nothing is returned to the caller.
        VideoClipMessage clipMessage = VideoRecorder.stopRecord();
        if (mediaListeners.size() > 0) {
            if (null != clipMessage) {
                for (int i = 0; i < mediaListeners.size(); i++) {
                    mediaListeners.get(i).onRecordStopped(MediaRecordType.Video, VideoRecorder.videoFile, VideoRecorder.recordDuration, 0l);
                }
            } else {
                for (int i = 0; i < mediaListeners.size(); i++) {
                    mediaListeners.get(i).onMediaFailed(new CubeError(CubeErrorCode.VideoClipTooShort.code,"video too short"));
                }
            }
        }
    }

    public void discardVideoRecording() {
        // The recorder is cancelled first and listeners are told afterwards.
        VideoRecorder.cancelRecord();
        if (mediaListeners.size() > 0) {
            for (int i = 0; i < mediaListeners.size(); i++) {
                mediaListeners.get(i).onRecordDiscarded(MediaRecordType.Video);
            }
        }
    }

    public View getPreviewView(int index) {
        return VideoRecorder.createPreviewForCamera(this.context, index);
    }

    public View getLocalView() {
        // This uses the recorder's default preview instead of a camera index.
        return VideoRecorder.createPreview(this.context);
    }

    public boolean takeCapturePicture(MediaRecordType type) {
        // The picture is taken silently. Listeners receive MediaRecordType.Video and the last
        // image file whatever type is passed in.
        boolean flag = VideoRecorder.takePictureSilently();
        if (mediaListeners.size() > 0 && flag) {
            for (int i = 0; i < mediaListeners.size(); i++) {
                mediaListeners.get(i).onTakeCapturePicture(MediaRecordType.Video, VideoRecorder.lastImageFile);
            }
        }
        return flag;
    }

    /**
     * 通知媒体引擎已经启动
     */
    @Override
    public void onRtcOpened() {
        LogUtil.i(TAG, "onRtcOpened");
        // A debug monitor is created only when the monitor is enabled and the engine config is in
        // debug mode.
        if (DebugMonitor.isEnabled() && CubeEngine.getInstance().getCubeConfig().isDebug()) {
            this.debugMonitor = new DebugMonitor(this.context);
            this.debugMonitor.start();
        }
        // Subscribing here means quality and speaker events flow only while the engine is open.
        ResponderService.getInstance().addListener(this);
        UIHandler.run(new Runnable() {
            @Override
            public void run() {
                // The audio manager is created and started through UIHandler.
                startAudioManager();
            }
        });
    }

    /**
     * 通知媒体引擎已经停止
     */
    @Override
    public void onRtcClosed() {
        LogUtil.i(TAG, "onRtcClosed");
        if (DebugMonitor.isEnabled() && CubeEngine.getInstance().getCubeConfig().isDebug()) {
            // This uses the same condition that created the monitor in onRtcOpened.
            this.debugMonitor.stop();
            this.debugMonitor.release();
            this.debugMonitor = null;
        }
        // Clearing the callback ends quality reports. A caller must set it again before the next
        // connection for stats to be re-enabled in onConnected.
        qualityCallback = null;
        ResponderService.getInstance().removeListener(this);
        UIHandler.run(new Runnable() {
            @Override
            public void run() {
                stopAudioManager();
            }
        });
    }

    /**
     * invoked when receive a media consult from peer.
     *
     * @param worker
     * @param cubeId
     * @param operate
     */
    @Override
    public void onMediaConsult(SignalingWorker worker, final String cubeId, final MEDIA_OPERATE operate) {
        LogUtil.i(TAG,"onMediaConsult:"+operate);
        // A consult is recognised only when both media_type and media_operate match a constant.
        // Any other operate is ignored.
        if (MEDIA_OPERATE.CLOSE_VIDEO.media_type.equals(operate.media_type)
                && MEDIA_OPERATE.CLOSE_VIDEO.media_operate.equals(operate.media_operate)) {
            if (mediaListeners != null) {
                UIHandler.run(new Runnable() {
                    @Override
                    public void run() {
                        // The remote side asked to close video, so local video is turned off
                        // before listeners are told, all inside one UIHandler task.
                        RTCService.getInstance().setVideoEnabled(false);
                        if (null != mediaListeners && mediaListeners.size() > 0) {
                            for (MediaListener listener : mediaListeners) {
                                listener.onVideoClose();
                            }
                        }
                    }
                });
            }
        } else if (MEDIA_OPERATE.OPEN_VIDEO.media_type.equals(operate.media_type)
                && MEDIA_OPERATE.OPEN_VIDEO.media_operate.equals(operate.media_operate)) {
            if (mediaListeners != null) {
                UIHandler.run(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.i(TAG, "====走到了这里吗？setVideoEnabled:");
                        // Local video is re-enabled before onVideoOpen reaches listeners.
                        RTCService.getInstance().setVideoEnabled(true);

                        if (null != mediaListeners && mediaListeners.size() > 0) {
                            for (MediaListener listener : mediaListeners) {
                                listener.onVideoOpen();
                            }
                        }
                    }
                });

            }
        }
    }

    public boolean isVideoEnabled2() {
        return RTCService.getInstance().isVideoEnabled();
    }

    public void switchMediaState(final boolean isEnabled) {

        LogUtil.d("===切换第一步===");

        // The conference branch is taken for a conference, when there is no call session, or when
        // the call has video disabled. Otherwise the one-to-one call branch targets the callee.
        if ((CubeEngine.getInstance().getSession().isConference() || CubeEngine.getInstance().getSession().call == null )|| !CubeEngine.getInstance().getSession().call.videoEnabled) {
            final ConferenceSession conference = SipCallServiceImpl.getInstance().currentSession;

            // Without a conference id there is nobody to tell, so the local video state is left
            // unchanged.
            if (conference == null || conference.getConference() == null) return;
            if (TextUtils.isEmpty(conference.getConference().conferenceId)) return;
            // Local video changes first, and then the peer is sent OPEN_VIDEO or CLOSE_VIDEO to
            // match.
            RTCService.getInstance().setVideoEnabled(isEnabled);
            LogUtil.d("===会议切换发送指令===");
            SignalingAgent.getInstance().sendMediaConsult(conference.getConference().conferenceId, isEnabled ? MEDIA_OPERATE.OPEN_VIDEO : MEDIA_OPERATE.CLOSE_VIDEO);
        } else {
            final CallSession callSession = CubeEngine.getInstance().getSession().call;
            // A call with no callee or an empty callee id returns without changing local video.
            if (callSession == null || callSession.getCallee() == null) return;
            if (TextUtils.isEmpty(callSession.getCallee().cubeId)) return;
            RTCService.getInstance().setVideoEnabled(isEnabled);
            LogUtil.d("===切换发送指令===");
            SignalingAgent.getInstance().sendMediaConsult(callSession.getCallee().cubeId, isEnabled ? MEDIA_OPERATE.OPEN_VIDEO : MEDIA_OPERATE.CLOSE_VIDEO);
        }

    }

    public boolean isAudioEnabled2() {
        return RTCService.getInstance().isAudioEnabled();
    }

    public void setAudioEnabled2(boolean enabled) {
        RTCService.getInstance().setAudioEnabled(enabled);
    }

    public boolean isSpeakerPhone() {
        // True only when an audio manager exists and has selected the speakerphone.
        return AudioDeviceManager.AudioDevice.SPEAKER_PHONE == getAudioDevice();
    }

    public void setSpeakerPhone(boolean enable) {
        // true selects SPEAKER_PHONE and false selects EARPIECE. Both go through applyAudioDevice,
        // so they take effect only while the audio manager exists.
        if (enable) {
            applyAudioDevice(AudioDeviceManager.AudioDevice.SPEAKER_PHONE);
        }else {
            applyAudioDevice(AudioDeviceManager.AudioDevice.EARPIECE);
        }
    }

    @Override
    public void onRemoteVideoFPS(final int videoWidth, final int videoHeight, final int curFPS, final int avgFPS) {
        // The size check happens on the calling thread. The loop re-reads the list when the task
        // runs, so listeners added in between are notified too.
        if(mediaListeners.size() > 0) {
            UIHandler.run(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < mediaListeners.size(); i++) {
                        mediaListeners.get(i).onRemoteVideoFPS(RtcMediaService.this, videoWidth, videoHeight, curFPS, avgFPS);
                    }
                }
            });
        }
    }

    @Override
    public void onFrameRateWarning(int curFPS, int avgFPS, int setParameterMaxFps) {
        if (mediaListeners.size() > 0) {
            UIHandler.run(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < mediaListeners.size(); i++) {
                        mediaListeners.get(i).onFrameRateWarning(RtcMediaService.this, curFPS, avgFPS, setParameterMaxFps);
                    }
                }
            });
        }
    }

    @Override
    public void onFrameRateRecovering(int curFPS, int avgFPS, int setParameterMaxFps) {
        if (mediaListeners.size() > 0) {
            UIHandler.run(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < mediaListeners.size(); i++) {
                        mediaListeners.get(i).onFrameRateRecovering(RtcMediaService.this, curFPS, avgFPS, setParameterMaxFps);
                    }
                }
            });
        }
    }

    @Override
    public void onProgress(long selfValue, long peerValue) {
        // Raw progress values are only logged. Quality is derived in onProgressRate.
        LogUtil.i(TAG,"self:"+selfValue +" peer:"+peerValue);
    }

    @Override
    public void onProgressRate(final long selfValue, final long peerValue, final float lossRate) {
        // Quality is evaluated inside the UIHandler task, so the delay it reads is the value
        // current when the task runs.
        UIHandler.run(new Runnable() {
            @Override
            public void run() {
                MediaQuality quality = evaluateQuality(selfValue, peerValue, lossRate);
                for (int i = 0; i < mediaListeners.size(); i++) {
                    mediaListeners.get(i).onMediaQuality(quality);
                }
            }
        });
    }

    /**
     * A positive loss rate picks Good, Normal or Poor by the loss thresholds. A loss rate of zero
     * or less falls back to max delay, for example a max delay below minSpacingMillis gives Good.
     * Every branch assigns a value, so Unknown is never returned, and selfValue and peerValue are
     * not consulted.
     */
    private MediaQuality evaluateQuality(final long selfValue, final long peerValue, final float lossRate) {
        MediaQuality quality = MediaQuality.Unknown;
        if (lossRate > 0) {
            if (lossRate <= ResponderService.lossRateLow) {
                quality = MediaQuality.Good;
            } else if (lossRate <= ResponderService.lossRateHigh) {
                quality = MediaQuality.Normal;
            } else {
                quality = MediaQuality.Poor;
            }
        } else {
            if (ResponderService.getInstance().getMaxDelay() < ResponderService.minSpacingMillis) {
                quality = MediaQuality.Good;
            } else if (ResponderService.getInstance().getMaxDelay() < ResponderService.maxSpacingMillis) {
                quality = MediaQuality.Normal;
            } else {
                quality = MediaQuality.Poor;
            }
        }
        return quality;
    }

    @Override
    public void onSpeakerChanged(final boolean connected, final boolean isSpeakerOn) {
        // Speaker events reach listeners as onSpeakerChange with both flags unchanged.
        if(this.mediaListeners.size() > 0) {
            UIHandler.run(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < mediaListeners.size(); i++) {
                        mediaListeners.get(i).onSpeakerChange(connected,isSpeakerOn);
                    }
                }
            });
        }

    }

    @Override
    public void onStatus(int state) {

        // MODE_SSP turns on async candidates with ICE enabled, and MODE_SIP turns both the other
        // way. Any other state leaves the engine settings unchanged.
        if (state == SignalingAgent.MODE_SSP) {
            RTCService.getInstance().setAsyncCandidate(true);
            RTCService.getInstance().setIceDisabled(false);
        }else if (state == SignalingAgent.MODE_SIP) {
            RTCService.getInstance().setAsyncCandidate(false);
            RTCService.getInstance().setIceDisabled(true);
        }
    }
}
