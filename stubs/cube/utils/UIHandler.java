// Stand-in for the SDK engine's UI-thread helper: posts to the main looper.
package cube.utils;

import android.os.Handler;
import android.os.Looper;

public class UIHandler {

    public static void run(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
