/*
 * Blocking helpers for threads, latches, monitors and Android Handlers. They keep waiting when
 * interrupted and set the thread's interrupt flag again once the wait ends. Each one reduces to
 * runUninterruptibly or to a loop that recomputes the remaining timeout from
 * SystemClock.elapsedRealtime. callOnHandlerAndWait runs work on a handler's thread, blocks on a
 * latch until it finishes, and rethrows any failure with both threads' stack frames. The remaining
 * helpers assert that code runs on the main thread or on one owning thread.
 */
package cube.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ThreadUtils {

    public static void assertMainThread() {
        // Compares against the main Looper's thread and throws IllegalStateException anywhere
        // else.
        if(Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new IllegalStateException("Not on main thread!");
        }
    }

    /**
     * The operation is retried after every InterruptedException until it returns normally. The
     * interrupt status is then restored so callers can still see it. Any other exception
     * propagates at once.
     */
    public static void runUninterruptibly(ThreadUtils.BlockingOp blockingOp) {
        boolean wasInterrupted = false;

        while(true) {
            try {
                blockingOp.run();
            } catch (InterruptedException e) {
                wasInterrupted = true;
                continue;
            }

            if(wasInterrupted) {
                Thread.currentThread().interrupt();
            }

            return;
        }
    }

    public static boolean joinWithTimeout(Thread thread, long timeout) {
        long start = SystemClock.elapsedRealtime();
        long timeRemaining = timeout;
        boolean wasInterrupted = false;

        // After an interrupt the wait continues only for the time left. For example, with a
        // timeout of 1000 and an interrupt at 300 ms, the join waits about 700 ms more. A timeout
        // of zero or less skips joining entirely.
        while(timeRemaining > 0L) {
            try {
                thread.join(timeRemaining);
                break;
            } catch (InterruptedException e) {
                wasInterrupted = true;
                long elapsedTime = SystemClock.elapsedRealtime() - start;
                timeRemaining = timeout - elapsedTime;
            }
        }

        if(wasInterrupted) {
            Thread.currentThread().interrupt();
        }

        // The result says whether the thread has finished, not whether the wait ran its full
        // length.
        return !thread.isAlive();
    }

    public static void joinUninterruptibly(final Thread thread) {
        runUninterruptibly(new ThreadUtils.BlockingOp() {
            @Override
            public void run() throws InterruptedException {
                thread.join();
            }
        });
    }

    public static void awaitUninterruptibly(final CountDownLatch latch) {
        runUninterruptibly(new ThreadUtils.BlockingOp() {
            @Override
            public void run() throws InterruptedException {
                latch.await();
            }
        });
    }

    public static boolean awaitLatchWithTimeout(CountDownLatch latch, long timeout) {
        long start = SystemClock.elapsedRealtime();
        long timeRemaining = timeout;
        boolean wasInterrupted = false;
        boolean result = false;

        while(true) {
            try {
                result = latch.await(timeRemaining, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                wasInterrupted = true;
                long elapsedTime = SystemClock.elapsedRealtime() - start;
                timeRemaining = timeout - elapsedTime;
                // Once no time remains after an interrupt, result still holds false because the
                // await threw. The method therefore returns false with the interrupt flag
                // restored.
                if(timeRemaining > 0L) {
                    continue;
                }
            }

            if(wasInterrupted) {
                Thread.currentThread().interrupt();
            }

            return result;
        }
    }

    public static void waitUninterruptibly(final Object object) {
        runUninterruptibly(new ThreadUtils.BlockingOp() {
            @Override
            public void run() throws InterruptedException {
                // The caller must already hold the object's monitor. Otherwise wait() throws
                // IllegalMonitorStateException, which is not caught.
                object.wait();
            }
        });
    }

    public static <V> V callOnHandlerAndWait(Handler handler, final Callable<V> callable) {
        // On the handler's own thread, posting and waiting would block forever, so the callable
        // runs directly and any exception is wrapped in RuntimeException.
        if(handler.getLooper().getThread() == Thread.currentThread()) {
            try {
                return callable.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else {
            final ThreadUtils.ResultHolder<V> result = new ThreadUtils.ResultHolder<>();
            final ThreadUtils.ExceptionHolder exception = new ThreadUtils.ExceptionHolder();
            final CountDownLatch launched = new CountDownLatch(1);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        result.value = callable.call();
                    } catch (Exception e) {
                        exception.exception = e;
                    }

                    // The latch is released whether or not the callable threw, so the waiting
                    // thread always wakes up.
                    launched.countDown();
                }
            });
            awaitUninterruptibly(launched);
            if(exception.exception != null) {
                RuntimeException runtimeException = new RuntimeException(exception.exception);
                // The combined trace lists the handler-thread frames first and then the caller's
                // frames.
                runtimeException.setStackTrace(concatStackTraces(exception.exception.getStackTrace(), runtimeException.getStackTrace()));
                throw runtimeException;
            } else {
                return result.value;
            }
        }
    }

    public static void runOnHandlerAndWait(Handler handler, final Runnable runnable) {
        // The raw Callable adapts the Runnable and always yields null.
        callOnHandlerAndWait(handler, new Callable() {
            public Void invoke() {
                runnable.run();
                return null;
            }

            @Override
            public Object call() throws Exception {
                return invoke();
            }
        });
    }

    static StackTraceElement[] concatStackTraces(StackTraceElement[] inner, StackTraceElement[] outer) {
        StackTraceElement[] combined = new StackTraceElement[inner.length + outer.length];
        System.arraycopy(inner, 0, combined, 0, inner.length);
        System.arraycopy(outer, 0, combined, inner.length, outer.length);
        return combined;
    }

    private static class ExceptionHolder {
        Exception exception;
    }

    private static class ResultHolder<V> {
        public V value;
    }

    public static class ThreadAffinityChecker {
        /**
         * The owner is the constructing thread. After release(), the next thread to call check()
         * becomes the owner.
         */
        private Thread ownerThread = Thread.currentThread();

        public void check() {
            if(this.ownerThread == null) {
                this.ownerThread = Thread.currentThread();
            }

            if(Thread.currentThread() != this.ownerThread) {
                throw new IllegalStateException("Wrong thread");
            }
        }

        public void release() {
            this.ownerThread = null;
        }
    }

    public interface BlockingOp {
        void run() throws InterruptedException;
    }
}
