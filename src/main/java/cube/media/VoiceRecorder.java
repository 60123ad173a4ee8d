/*
 * Static state holds the single recorder, its output file, its start time and a polling Timer, all
 * guarded by the class lock. startRecord prepares an AMR narrowband MediaRecorder. On success it
 * starts a daemon timer that copies the peak amplitude into volume every 100 ms.
 * stopRecordWithReceiver and cancelRecord both go through release, which cancels that timer, stops
 * the recorder and sets volume back to 0.
 */
package cube.media;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.SystemClock;

import cube.service.media.VoiceRecordListener;
import cube.service.message.model.VoiceClipMessage;
import cube.utils.log.LogUtil;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Records voice clips with MediaRecorder into the app's files folder. One clip at a time; a clip
 * shorter than a second is dropped.
 */
public class VoiceRecorder {

    private final static String TAG = "fldyvoice";

    private final static long MIN_DURATION_MS = 1000;

    /**
     * The recorder's latest amplitude while recording.
     */
    public static volatile double volume = 0;

    public static File voiceFile;

    /**
     * Length of the last clip, in milliseconds.
     */
    public static long duration;

    private static MediaRecorder recorder;

    private static long startTime;

    private static Timer volumeTimer;

    public static synchronized boolean startRecord(Context context, VoiceRecordListener listener) {
        if (null != recorder) {
            return false;
        }
        voiceFile = new File(context.getFilesDir(), "voice_" + System.currentTimeMillis() + ".amr");
        MediaRecorder mediaRecorder = new MediaRecorder();
        try {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mediaRecorder.setOutputFile(voiceFile.getAbsolutePath());
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (Exception e) {
            LogUtil.e(TAG, "startRecord: " + e);
            mediaRecorder.release();
            voiceFile.delete();
            return false;
        }
        recorder = mediaRecorder;
        startTime = SystemClock.elapsedRealtime();
        volumeTimer = new Timer("VoiceRecorder", true);
        volumeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                updateVolume();
            }
        }, 0, 100);
        return true;
    }

    private static synchronized void updateVolume() {
        // A poll may run after release has cleared recorder; this check under the shared lock
        // keeps it away from a released recorder.
        if (null != recorder) {
            volume = recorder.getMaxAmplitude();
        }
    }

    public static VoiceClipMessage stopRecord() {
        return stopRecordWithReceiver(null);
    }

    /**
     * Stops the recording and addresses the clip to receiver. Null when nothing was recording or
     * the clip was too short, whose file is then deleted.
     */
    public static synchronized VoiceClipMessage stopRecordWithReceiver(String receiver) {
        if (!release()) {
            return null;
        }
        // For example, 1500 ms elapsed keeps a 1500 ms clip, while 900 ms deletes the file and
        // returns null.
        duration = SystemClock.elapsedRealtime() - startTime;
        if (duration < MIN_DURATION_MS) {
            voiceFile.delete();
            return null;
        }
        return new VoiceClipMessage(receiver, voiceFile, duration);
    }

    public static synchronized void cancelRecord() {
        if (release()) {
            voiceFile.delete();
        }
    }

    private static boolean release() {
        if (null == recorder) {
            return false;
        }
        // Cancelled first, so no later poll runs against the recorder that is being stopped.
        volumeTimer.cancel();
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            LogUtil.e(TAG, "stop: " + e);
        }
        recorder.release();
        recorder = null;
        volume = 0;
        return true;
    }
}
