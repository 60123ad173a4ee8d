/*
 * All state is static and shared, and the public entry points guard it with the class lock: one
 * Camera, its SurfaceView preview, one MediaRecorder and the clip's start time. createPreview or
 * createPreviewForCamera opens the camera and starts its preview once the surface exists.
 * startRecordWithType unlocks the camera and hands it to the recorder. stopRecordWithReceiver or
 * cancelRecord then goes through release, which stops the recorder and locks the camera back.
 * Pictures use the same camera but are refused while a clip records.
 */
package cube.media;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import cube.service.CubeEngine;
import cube.service.media.MediaRecordType;
import cube.service.media.TakePictureListener;
import cube.service.media.VideoRecordListener;
import cube.service.message.model.VideoClipMessage;
import cube.utils.log.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Camera previews, video clips and pictures, over Camera and MediaRecorder. One clip at a time; a
 * clip shorter than a second is dropped. Files go to the app's files folder.
 */
public class VideoRecorder {

    private final static String TAG = "fldyvideo";

    /**
     * Compared against elapsedRealtime differences, so a 999 ms clip is dropped and a 1000 ms clip
     * is kept.
     */
    private final static long MIN_DURATION_MS = 1000;

    /**
     * Names the clip in progress or the last one recorded; stop, cancel and the short-clip check
     * all delete through this field.
     */
    public static File videoFile;

    /**
     * Length of the last clip, in milliseconds.
     */
    public static long recordDuration;

    public static File lastImageFile;

    /**
     * Index below Camera.getNumberOfCameras(); it picks the camera that the next createPreview
     * opens.
     */
    private static int cameraId = 0;

    private static Camera camera;

    private static SurfaceView preview;

    private static MediaRecorder recorder;

    /**
     * Taken from elapsedRealtime only after a successful start, so changes to the wall clock never
     * skew a clip's length.
     */
    private static long startTime;

    /**
     * Gains entries only from stopRecordWithReceiver with a non-null receiver, and loses them only
     * through deleteVideoClip.
     */
    private static final Map<String, File> clipsByReceiver = new HashMap<>();

    /**
     * Opens the camera and returns its preview.
     */
    public static synchronized View createPreviewForCamera(Context context, int id) {
        if (!setCameraId(id)) {
            return null;
        }
        return createPreview(context);
    }

    /**
     * Returns the preview of the current camera, opening it when needed.
     */
    public static synchronized View createPreview(Context context) {
        // The camera is opened once and reused, and later calls return the same view until
        // setCameraId closes it. When open fails, camera stays null, so the next call tries again.
        if (null == camera) {
            try {
                camera = Camera.open(cameraId);
            } catch (RuntimeException e) {
                LogUtil.e(TAG, "open camera " + cameraId + ": " + e);
                return null;
            }
            // The preview is started from surfaceCreated because setPreviewDisplay needs a surface
            // that is ready.
            preview = new SurfaceView(context);
            preview.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder holder) {
                    startPreview(holder);
                }

                @Override
                public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder holder) {
                }
            });
        }
        return preview;
    }

    private static synchronized void startPreview(SurfaceHolder holder) {
        if (null != camera) {
            try {
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            } catch (IOException e) {
                LogUtil.e(TAG, "startPreview: " + e);
            }
        }
    }

    /**
     * Chooses the camera; false for one the device lacks or while recording. An open camera is
     * closed so that the next preview opens the chosen one.
     */
    public static synchronized boolean setCameraId(int id) {
        // Switching is refused while recording, because the recorder holds the unlocked camera.
        if (id < 0 || id >= Camera.getNumberOfCameras() || null != recorder) {
            return false;
        }
        // Choosing the id already in use keeps the open camera and its preview.
        if (id != cameraId && null != camera) {
            camera.release();
            camera = null;
            preview = null;
        }
        cameraId = id;
        return true;
    }

    public static boolean startRecord(VideoRecordListener listener) {
        return startRecordWithType(MediaRecordType.Video);
    }

    /**
     * Starts a clip: sound only for Audio, the current camera's picture and sound for Video.
     * False while recording, or for Video without an open camera.
     */
    public static synchronized boolean startRecordWithType(MediaRecordType type) {
        boolean video = MediaRecordType.Video == type;
        // An audio clip needs no camera; a video clip needs the camera opened by createPreview.
        if (null != recorder || (video && null == camera)) {
            return false;
        }
        videoFile = new File(filesDir(), "clip_" + System.currentTimeMillis() + ".mp4");
        MediaRecorder mediaRecorder = new MediaRecorder();
        try {
            if (video) {
                // unlock lets MediaRecorder use the camera; both release and the failure path
                // below lock it again.
                camera.unlock();
                mediaRecorder.setCamera(camera);
                mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            }
            // MediaRecorder needs its sources set before the output format and its encoders set
            // after it, and this order keeps to that.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            if (video) {
                mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                // preview is never null here, because it is set and cleared together with camera.
                mediaRecorder.setPreviewDisplay(preview.getHolder().getSurface());
            }
            mediaRecorder.setOutputFile(videoFile.getAbsolutePath());
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (Exception e) {
            LogUtil.e(TAG, "startRecord: " + e);
            mediaRecorder.release();
            if (video) {
                camera.lock();
            }
            videoFile.delete();
            return false;
        }
        // Assigned only after start succeeds, so a non-null recorder always means a clip is
        // running.
        recorder = mediaRecorder;
        startTime = SystemClock.elapsedRealtime();
        return true;
    }

    public static VideoClipMessage stopRecord() {
        return stopRecordWithReceiver(null);
    }

    /**
     * Stops the clip and addresses it to receiver. Null when nothing was recording or the clip was
     * too short, whose file is then deleted.
     */
    public static synchronized VideoClipMessage stopRecordWithReceiver(String receiver) {
        if (!release()) {
            return null;
        }
        // For example, a clip started at 10000 ms elapsed and stopped at 10800 lasts 800 ms, so
        // its file is deleted and null is returned. recordDuration still reads 800.
        recordDuration = SystemClock.elapsedRealtime() - startTime;
        if (recordDuration < MIN_DURATION_MS) {
            videoFile.delete();
            return null;
        }
        if (null != receiver) {
            clipsByReceiver.put(receiver, videoFile);
        }
        // A null receiver still gets a message, but the clip is not remembered for
        // deleteVideoClip.
        return new VideoClipMessage(receiver, videoFile, recordDuration);
    }

    public static synchronized void cancelRecord() {
        if (release()) {
            videoFile.delete();
        }
    }

    /**
     * Deletes the clip recorded for receiver; false when there is none.
     */
    public static synchronized boolean deleteVideoClip(String receiver) {
        File clip = clipsByReceiver.remove(receiver);
        // The entry is removed even when the file delete fails, and the method then returns false.
        return null != clip && clip.delete();
    }

    /**
     * Takes a picture with the shutter sound.
     */
    public static boolean takePicture(TakePictureListener listener) {
        return capture(new Camera.ShutterCallback() {
            @Override
            public void onShutter() {
            }
        });
    }

    /**
     * Takes a picture without the shutter sound.
     */
    public static boolean takePictureSilently() {
        return capture(null);
    }

    private static synchronized boolean capture(Camera.ShutterCallback shutter) {
        if (null == camera || null != recorder) {
            return false;
        }
        final File image = new File(filesDir(), "image_" + System.currentTimeMillis() + ".jpg");
        // Set before the picture arrives, so until the callback has written it this may name a
        // file that does not exist yet.
        lastImageFile = image;
        // The shutter sound follows this setting, not the presence of a shutter callback.
        camera.enableShutterSound(null != shutter);
        camera.takePicture(shutter, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] jpeg, Camera taken) {
                // Runs on the camera callback; a null jpeg leaves an empty file behind.
                try (FileOutputStream out = new FileOutputStream(image)) {
                    if (null != jpeg) {
                        out.write(jpeg);
                    }
                } catch (IOException e) {
                    LogUtil.e(TAG, "takePicture: " + e);
                }
                // takePicture stops the preview, so it is restarted after every capture, even when
                // writing failed.
                taken.startPreview();
            }
        });
        return true;
    }

    /**
     * Has no lock of its own and is called only from synchronized methods. It returns false when
     * nothing records, which tells callers to skip deleting. An error from stop is logged and the
     * recorder is still released and nulled.
     */
    private static boolean release() {
        if (null == recorder) {
            return false;
        }
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            LogUtil.e(TAG, "stop: " + e);
        }
        recorder.release();
        recorder = null;
        if (null != camera) {
            camera.lock();
        }
        return true;
    }

    private static File filesDir() {
        // Needs CubeEngine to hold a context; both clips and pictures are stored here.
        return CubeEngine.getInstance().getContext().getFilesDir();
    }
}
