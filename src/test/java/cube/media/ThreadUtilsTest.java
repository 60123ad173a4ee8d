/*
 * Tests ThreadUtils' blocking helpers and its handler call helper. The interrupt tests check that
 * an interrupt neither aborts a wait nor is lost, reading the flag with Thread.interrupted, which
 * also clears it for the next step. The handler test checks the thread a callable runs on and how
 * an exception thrown there reaches the caller.
 */
package cube.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThreadUtilsTest {

    @Test
    public void blockingOpsRunAgainAfterAnInterruptAndKeepTheFlag() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        ThreadUtils.runUninterruptibly(() -> {
            // The first run throws and the second returns, so a count of 2 shows the operation was
            // retried after the interrupt.
            if (runs.incrementAndGet() == 1) {
                throw new InterruptedException();
            }
        });
        assertEquals(2, runs.get());
        // The interrupt flag is set again after the retry; reading it here also clears it.
        assertTrue(Thread.interrupted());

        CountDownLatch latch = new CountDownLatch(1);
        Thread counter = new Thread(latch::countDown);
        counter.start();
        // The flag is set before blocking, yet both calls below still wait for the latch and the
        // thread.
        Thread.currentThread().interrupt();
        ThreadUtils.awaitUninterruptibly(latch);
        ThreadUtils.joinUninterruptibly(counter);
        assertTrue(Thread.interrupted());
        // The thread has already been joined, so even a zero timeout reports it finished.
        assertTrue(ThreadUtils.joinWithTimeout(counter, 0));

        Thread.currentThread().interrupt();
        // A latch never counted down cannot open, so the wait times out and returns false.
        assertFalse(ThreadUtils.awaitLatchWithTimeout(new CountDownLatch(1), 0));
        assertTrue(Thread.interrupted());
        // The latch reached zero earlier, so the wait succeeds at once.
        assertTrue(ThreadUtils.awaitLatchWithTimeout(latch, 10));
    }

    @Test
    public void callOnHandlerAndWaitRunsOnTheHandlerThread() throws Exception {
        HandlerThread thread = new HandlerThread("worker");
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        assertSame(thread, ThreadUtils.callOnHandlerAndWait(handler, Thread::currentThread));
        Handler main = new Handler(Looper.getMainLooper());
        // Called from the test thread, which is the main thread here, the callable runs on that
        // same thread.
        assertSame(Thread.currentThread(), ThreadUtils.callOnHandlerAndWait(main, Thread::currentThread));
        ThreadUtils.assertMainThread();
        try {
            ThreadUtils.callOnHandlerAndWait(handler, () -> {
                throw new IllegalStateException("inner");
            });
            fail();
        } catch (RuntimeException e) {
            assertEquals("inner", e.getCause().getMessage());
            assertSame(e.getCause().getStackTrace()[0], e.getStackTrace()[0]);
        }
        // Ends the worker's looper so the thread can exit.
        thread.quit();
    }
}
