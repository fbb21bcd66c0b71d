/*
 * Checks AsyncExecutor's thread handling. The first test runs work on a background thread and has
 * it post back through TaskManager.postToMainThread. The second stops the executor and then posts
 * delayed work, which must still run after its delay.
 */
package com.mx.brisarex.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class AsyncExecutorTest {

    @Test
    public void workRunsInTheBackgroundAndHandsItsResultToTheMainThread() throws Exception {
        final Thread main = Thread.currentThread();
        final AtomicReference<Thread> worker = new AtomicReference<Thread>();
        final AtomicReference<Thread> delivery = new AtomicReference<Thread>();
        // The latch lets the test thread block until the background runnable has finished.
        final CountDownLatch done = new CountDownLatch(1);

        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                worker.set(Thread.currentThread());
                TaskManager.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        delivery.set(Thread.currentThread());
                    }
                });
                done.countDown();
            }
        });

        // The test waits for the worker before comparing threads, and it must be a different
        // thread from the test's own.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertNotSame(main, worker.get());
        // The posted runnable sits on the main looper until it is idled, and then it runs on the
        // test thread, which Robolectric treats as the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(main, delivery.get());
    }

    @Test
    public void delayedWorkWaitsForItsDelayAndStillRunsAfterARestart() throws Exception {
        // Stopping first shows that postDelayed still gets the work run after a stop.
        AsyncExecutor.getInstance().stop();
        final CountDownLatch done = new CountDownLatch(1);

        AsyncExecutor.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        }, 300);

        // With a 300 ms delay, the work must not run within 100 ms but must run within 5 s.
        assertFalse(done.await(100, TimeUnit.MILLISECONDS));
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(0, done.getCount());
    }
}
