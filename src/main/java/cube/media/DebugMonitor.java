/*
 * A daemon Timer runs a task at once and then every PERIOD_MS (5 s). The task logs, under the
 * package name, the Java heap in use (total minus free), the allocated native heap and the active
 * thread count. start and stop are synchronized on the instance. A second start while the timer
 * runs does nothing. stop cancels the timer and forgets it, so a later start builds a new one.
 */
package cube.media;

import android.content.Context;
import android.os.Debug;

import cube.utils.log.LogUtil;

import java.util.Timer;
import java.util.TimerTask;

/**
 * While started, logs the process's memory and thread count at a fixed period.
 */
public class DebugMonitor {

    private final static String TAG = "fldydebug";

    private final static long PERIOD_MS = 5000;

    private static boolean enabled = true;

    private final Context context;

    private Timer timer;

    public DebugMonitor(Context context) {
        this.context = context;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public synchronized void start() {
        if (null != timer) {
            return;
        }
        // A daemon timer thread never keeps the process alive on its own.
        timer = new Timer("DebugMonitor", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Runtime runtime = Runtime.getRuntime();
                LogUtil.i(TAG, context.getPackageName() + " memory: java " + (runtime.totalMemory() - runtime.freeMemory())
                        + " native " + Debug.getNativeHeapAllocatedSize() + " threads: " + Thread.activeCount());
            }
        }, 0, PERIOD_MS);
    }

    public synchronized void stop() {
        if (null != timer) {
            timer.cancel();
            timer = null;
        }
    }

    public void release() {
        stop();
    }
}
