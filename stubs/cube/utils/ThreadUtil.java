// Stand-in for the SDK engine's worker threads: tasks run at once or after a delay, off the caller.
package cube.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ThreadUtil {

    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    private static final Map<Runnable, ScheduledFuture<?>> scheduled = new ConcurrentHashMap<>();

    public static void request(Runnable task) {
        executor.execute(task);
    }

    public static void schedule(Runnable task, long delayMillis) {
        scheduled.put(task, scheduler.schedule(() -> {
            scheduled.remove(task);
            task.run();
        }, delayMillis, TimeUnit.MILLISECONDS));
    }

    public static void cancelSchedule(Runnable task) {
        ScheduledFuture<?> future = scheduled.remove(task);
        if (null != future) {
            future.cancel(false);
        }
    }
}
