/*
 * Exercises RtcMediaService under Robolectric with the engine started through TestSupport:
 * speakerphone routing, voice and video clip recording with its minimum length, camera previews
 * and pictures, video consults received from a peer or sent to the callee, the signaling mode set
 * by onStatus, and frame-rate callbacks. Every listener callback lands as one string in
 * Heard.events, so each test asserts on those strings and waits with TestSupport.waitFor wherever
 * delivery can lag. Clip durations come from ShadowSystemClock, moved by advance(), so a recording
 * lasts exactly the milliseconds the test moves the clock.
 */
package cube.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Environment;
import android.view.SurfaceView;
import android.view.View;

import cube.data.model.reponse.MEDIA_OPERATE;
import cube.impl.rtc.RTCService;
import cube.impl.rtc.VideoType;
import cube.service.CubeEngine;
import cube.service.call.model.CallSession;
import cube.service.common.model.CubeError;
import cube.service.common.model.CubeErrorCode;
import cube.service.media.MediaListener;
import cube.service.media.MediaQuality;
import cube.service.media.MediaRecordType;
import cube.service.media.MediaService;
import cube.service.message.model.VideoClipMessage;
import cube.service.message.model.VoiceClipMessage;
import cube.service.user.model.User;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Each test gets a fresh engine and service from setUp, with the same Heard instance attached to
 * it.
 */
@RunWith(RobolectricTestRunner.class)
public class RtcMediaServiceTest {

    /** What the MediaListeners hear, one line an event. */
    static class Heard implements MediaListener {
        /**
         * A copy-on-write list lets the test thread read events through waitFor while listener
         * callbacks add to it.
         */
        final List<String> events = new CopyOnWriteArrayList<>();

        public void onRecordStarted(MediaRecordType type, long timestamp) { events.add("started " + type); }
        public void onRecordVolumeChange(MediaRecordType type, int volume) {}
        /**
         * The string format matters: tests match it exactly, for example "stopped Audio 1500 "
         * followed by the clip's path.
         */
        public void onRecordStopped(MediaRecordType type, File file, long duration, long timestamp) { events.add("stopped " + type + " " + duration + " " + file); }
        public void onRecordDiscarded(MediaRecordType type) { events.add("discarded " + type); }
        public void onTakeCapturePicture(MediaRecordType type, File file) { events.add("picture " + file); }
        public void onCameraSwitched(MediaRecordType type, int index) {}
        /**
         * Only the numeric code is kept, so tests compare against CubeErrorCode values' code
         * fields.
         */
        public void onMediaFailed(CubeError error) { events.add("failed " + error.code); }
        public void onVideoOpen() { events.add("video open"); }
        public void onVideoClose() { events.add("video close"); }
        public void onRemoteVideoFPS(MediaService service, int streamId, int framerate, int width, int height) { events.add("fps " + streamId + " " + framerate + " " + width + " " + height); }
        public void onFrameRateWarning(MediaService service, int currentFps, int targetFps, int count) { events.add("warning " + currentFps + " " + targetFps + " " + count); }
        public void onFrameRateRecovering(MediaService service, int currentFps, int targetFps, int count) { events.add("recovering " + currentFps + " " + targetFps + " " + count); }
        public void onMediaQuality(MediaQuality quality) {}
        /**
         * Headset state comes first, so "speaker false true" means no headset and the speaker on.
         */
        public void onSpeakerChange(boolean headsetConnected, boolean speakerOn) { events.add("speaker " + headsetConnected + " " + speakerOn); }
    }

    private final Heard heard = new Heard();
    private RtcMediaService service;

    @Before
    public void setUp() throws Exception {
        // The listener is added after the engine starts, so only events from the test body are
        // heard.
        service = TestSupport.startEngine(null, false, 0);
        service.addMediaListener(heard);
    }

    private void advance(long ms) {
        // Robolectric's clock is what the recorders read for durations, so advancing it by 1500
        // gives a 1500 ms clip without waiting.
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
    }

    /** Robolectric's MediaRecorder writes nothing: the test writes what the encoder would. */
    private static File written(File file) throws Exception {
        // One byte is enough for the file to exist, so the later exists() checks show whether the
        // service deleted it.
        Files.write(file.toPath(), new byte[]{1});
        return file;
    }

    @Test
    public void speakerPhoneOnAndOffOnceTheEngineOpened() throws Exception {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Opening RTC switches the audio mode to MODE_IN_COMMUNICATION; the test waits for that
        // before reading speakerphone state.
        RTCService.getInstance().open("bob", VideoType.CAMERA.type, false, false, false, CubeEngine.getInstance().getCubeConfig());
        TestSupport.waitFor(() -> AudioManager.MODE_IN_COMMUNICATION == audio.getMode());
        assertFalse(service.isSpeakerPhone());
        service.setSpeakerPhone(true);
        // The change is confirmed by the listener event before the flag and AudioManager are
        // checked.
        TestSupport.waitFor(() -> heard.events.contains("speaker false true"));
        assertTrue(service.isSpeakerPhone());
        assertTrue(audio.isSpeakerphoneOn());
        service.setSpeakerPhone(false);
        TestSupport.waitFor(() -> heard.events.contains("speaker false false"));
        assertFalse(service.isSpeakerPhone());
        RTCService.getInstance().close();
        // Closing RTC must bring the audio mode back to MODE_NORMAL.
        TestSupport.waitFor(() -> AudioManager.MODE_NORMAL == audio.getMode());
    }

    @Test
    public void voiceClipRecordedTooShortDiscardedAndLoaded() throws Exception {
        // Marks external storage as mounted before any voice recording starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(service.startVoiceRecord(null));
        // A second start while a recording runs is refused.
        assertFalse(service.startVoiceRecord(null));
        File file = VoiceRecorder.voiceFile;
        advance(1500);
        VoiceClipMessage clip = service.stopVoiceRecord();
        assertEquals(file, clip.file);
        // The clock moved 1500 ms, so the clip's duration is 1500 and the same file is reported in
        // the stopped event.
        assertEquals(1500, clip.duration);
        assertTrue(heard.events.contains("stopped Audio 1500 " + file));

        assertTrue(service.startVoiceRecord(null));
        file = written(VoiceRecorder.voiceFile);
        advance(400);
        // At 400 ms the clip is too short: stop returns null, VoiceClipTooShort is reported and
        // the written file is removed.
        assertNull(service.stopVoiceRecord());
        assertTrue(heard.events.contains("failed " + CubeErrorCode.VoiceClipTooShort.code));
        assertFalse(file.exists());

        assertTrue(service.startVoiceRecord(null));
        file = written(VoiceRecorder.voiceFile);
        // Discarding reports "discarded Audio" and deletes the file just written.
        service.discardVoiceRecord();
        assertTrue(heard.events.contains("discarded Audio"));
        assertFalse(file.exists());

        assertTrue(service.startVoiceRecord(null));
        advance(1000);
        // After 1000 ms, which the length check accepts where 400 was rejected, loadVoiceClip
        // stops the recording and returns a clip addressed to the given receiver.
        clip = service.loadVoiceClip("bob");
        assertEquals("bob", clip.receiver);
        assertEquals(VoiceRecorder.voiceFile, clip.file);
    }

    @Test
    public void videoClipRecordedTooShortDiscardedAndDeleted() throws Exception {
        // Robolectric only opens cameras it has been given info for; index 0 becomes the camera
        // the preview uses.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        assertTrue(service.startVideoRecordAt(0));
        assertNotNull(service.getLocalView());
        assertTrue(service.startVideoRecord(null));
        // While video records, an audio recording cannot start.
        assertFalse(service.startRecording(MediaRecordType.Audio));
        File file = VideoRecorder.videoFile;
        advance(2000);
        service.stopVideoRecording();
        // Two seconds of clock give a 2000 ms video clip.
        assertTrue(heard.events.contains("stopped Video 2000 " + file));

        // startRecording(Video) starts a clip just as startVideoRecord does.
        assertTrue(service.startRecording(MediaRecordType.Video));
        file = written(VideoRecorder.videoFile);
        advance(300);
        // 300 ms is under the video minimum, so VideoClipTooShort is reported and the file
        // deleted.
        service.stopVideoRecording();
        assertTrue(heard.events.contains("failed " + CubeErrorCode.VideoClipTooShort.code));
        assertFalse(file.exists());

        // With the preview still open, startRecording(Audio) succeeds here, its file is
        // VideoRecorder.videoFile, and discardVideoRecording reports it as a discarded Video clip.
        assertTrue(service.startRecording(MediaRecordType.Audio));
        file = written(VideoRecorder.videoFile);
        service.discardVideoRecording();
        assertTrue(heard.events.contains("discarded Video"));
        assertFalse(file.exists());

        assertTrue(service.startVideoRecord(null));
        file = written(VideoRecorder.videoFile);
        advance(1000);
        VideoClipMessage clip = service.loadVideoClip("bob");
        assertEquals(file, clip.file);
        // The first delete removes the loaded clip's file and returns true; a second delete for
        // the same receiver returns false.
        assertTrue(service.deleteVideoClip("bob"));
        assertFalse(file.exists());
        assertFalse(service.deleteVideoClip("bob"));
    }

    @Test
    public void previewsPerCameraAndPicturesTaken() throws Exception {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // canDisableShutterSound lets takeCapturePicture turn the shutter sound off later.
        info.canDisableShutterSound = true;
        ShadowCamera.addCameraInfo(0, info);
        // The default view is a SurfaceView and is also what getLocalView returns.
        View preview = service.getDefaultVideoView();
        assertTrue(preview instanceof SurfaceView);
        assertSame(preview, service.getLocalView());
        // Camera 1 has no info yet, so there is no preview for it.
        assertNull(service.getPreviewView(1));
        ShadowCamera.addCameraInfo(1, info);
        // Once camera 1 exists, asking for its view opens that camera and builds a separate view.
        View back = service.getVideoView(1);
        assertNotSame(preview, back);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        // takePicture writes the image to VideoRecorder.lastImageFile and announces it with that
        // path.
        assertTrue(service.takePicture(null));
        File image = VideoRecorder.lastImageFile;
        assertTrue(image.exists());
        assertTrue(heard.events.contains("picture " + image));
        // The recorder's static camera field is read by reflection to check its shutter state
        // through the shadow.
        ShadowCamera camera = shadowOf((Camera) TestSupport.getStatic(VideoRecorder.class, "camera"));
        assertTrue(camera.isShutterSoundEnabled());
        // takeCapturePicture turns the shutter sound off, which a plain takePicture left on.
        assertTrue(service.takeCapturePicture(MediaRecordType.Video));
        assertFalse(camera.isShutterSoundEnabled());
    }

    @Test
    public void peerConsultTurnsLocalVideoOnAndOff() throws Exception {
        CallSignaling signaling = SignalingAgent.getInstance().getSspWorker();
        // A consult-notify message with operation open, dispatched as the SSP worker would receive
        // it, turns local video on and reports video open.
        signaling.dispatchMessage("SignalingService", "consult-notify", new JSONObject(),
                new JSONObject("{consult: {version: '1.0', media: 'video', operation: 'open'}}"));
        TestSupport.waitFor(() -> heard.events.contains("video open"));
        assertTrue(RTCService.getInstance().isVideoEnabled());
        // onMediaConsult with CLOSE_VIDEO reverses it: video disabled and video close reported.
        service.onMediaConsult(signaling, "bob", MEDIA_OPERATE.CLOSE_VIDEO);
        TestSupport.waitFor(() -> heard.events.contains("video close"));
        assertFalse(RTCService.getInstance().isVideoEnabled());
    }

    @Test
    public void switchMediaStateSendsTheConsultToTheCallee() throws Exception {
        // Port 0 picks a free port on the loopback; the engine started below connects to it, so
        // the test sees what the engine sends.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The engine is restarted as "alice", pointed at this socket's port.
            service = TestSupport.startEngine("alice", false, server.getLocalPort());
            service.addMediaListener(heard);
            CallSession call = new CallSession();
            call.videoEnabled = true;
            call.setCallee(new User("bob"));
            // A session call with callee "bob" and video on gives switchMediaState a peer to send
            // the consult to.
            CubeEngine.getInstance().getSession().call = call;
            RTCService.getInstance().setVideoEnabled(true);
            try (Socket socket = server.accept()) {
                // Ten seconds bound each readLine, so a missing consult fails instead of hanging.
                socket.setSoTimeout(10000);
                // Video is turned off locally at once, before the consult is read from the socket.
                service.switchMediaState(false);
                assertFalse(RTCService.getInstance().isVideoEnabled());
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                JSONObject line;
                // Other commands may arrive first; lines are read until the one whose command is
                // consult.
                do {
                    line = new JSONObject(in.readLine());
                } while (!"consult".equals(line.optString("command")));
                // The consult names the callee's cubeId and carries operation close.
                assertEquals("bob", line.getJSONObject("data").getString("cubeId"));
                assertEquals("close", line.getJSONObject("data").getJSONObject("consult").getString("operation"));
            }
            // The local listener hears the close as well.
            TestSupport.waitFor(() -> heard.events.contains("video close"));
        }
    }

    @Test
    public void statusSetsTheCandidateFlags() throws Exception {
        // MODE_SIP turns on the SIP candidate mode.
        service.onStatus(SignalingAgent.MODE_SIP);
        assertEquals("SIP", TestSupport.rtcMode());
        // An unknown status value such as 3 leaves the mode as it was.
        service.onStatus(3);
        assertEquals("SIP", TestSupport.rtcMode());
        service.onStatus(SignalingAgent.MODE_SSP);
        assertEquals("SSP", TestSupport.rtcMode());
    }

    @Test
    public void frameRatesReachMediaListeners() throws Exception {
        service.onRemoteVideoFPS(7, 25, 640, 480);
        service.onFrameRateWarning(10, 30, 2);
        service.onFrameRateRecovering(20, 30, 1);
        // All three callbacks are awaited together, then checked for order: they reach listeners
        // in the order they were called.
        TestSupport.waitFor(() -> heard.events.size() == 3);
        assertEquals(List.of("fps 7 25 640 480", "warning 10 30 2", "recovering 20 30 1"), heard.events);
    }
}
