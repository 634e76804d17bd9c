/*
 * Checks which thread HandlerExecutor runs work on. post and submit run on its named worker, and
 * postToMain runs on the main looper. postAndWait blocks until its task has run, and runs it
 * inline when it is called from the worker itself.
 */
package com.privera.android.horque;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.helpshift.util.concurrent.Futures;
import com.helpshift.util.concurrent.HandlerExecutor;

import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class HandlerExecutorTest extends HorqueTestBase {
    /**
     * JUnit builds a new instance for each test, so each test gets its own executor, with a worker
     * named test-worker.
     */
    private final HandlerExecutor executor = new HandlerExecutor("test-worker");
    private final AtomicReference<Thread> ranOn = new AtomicReference<>();

    @Test
    public void postRunsOnWorker() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        executor.post(() -> { ranOn.set(Thread.currentThread()); done.countDown(); });
        // The latch bounds the wait to five seconds instead of hanging.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertNotSame(Thread.currentThread(), ranOn.get());
    }

    @Test
    public void postToMainRunsOnMain() throws Exception {
        executor.postToMain(() -> ranOn.set(Thread.currentThread()));
        // The check needs both this empty postAndWait and the settle after it, so that the
        // main-thread task is seen.
        executor.postAndWait(() -> { });
        settle();
        assertSame(Looper.getMainLooper().getThread(), ranOn.get());
    }

    @Test
    public void postAndWaitBlocksUntilRun() {
        // No latch is needed, because postAndWait returns only after the task has run.
        executor.postAndWait(() -> ranOn.set(Thread.currentThread()));
        assertNotSame(Thread.currentThread(), ranOn.get());
    }

    @Test
    public void postAndWaitFromWorkerRunsInline() throws Exception {
        AtomicReference<Thread> inner = new AtomicReference<>();
        executor.postAndWait(() -> {
            ranOn.set(Thread.currentThread());
            // Called from the worker, the inner task runs on that same thread, which the assertion
            // checks.
            executor.postAndWait(() -> inner.set(Thread.currentThread()));
        });
        assertSame(ranOn.get(), inner.get());
    }

    @Test
    public void submitGivesResult() {
        Futures.FutureResult<String> result = executor.submit(new Futures.Task<String>() {
            @Override
            public void run() {
                runnableValue = Thread.currentThread().getName();
            }
        });
        // get returns the runnableValue set in run, here the worker thread's name.
        assertEquals("test-worker", result.get());
    }
}
