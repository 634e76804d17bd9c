package com.helpshift.util.concurrent;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.helpshift.util.Logger;

/**
 * Implements an {@link TaskExecutor} based on the {@link Handler} in android.
 */
public class HandlerExecutor implements TaskExecutor {
    private Handler workerHandler;
    private HandlerThread thread;
    private Handler mainHandler;

    /**
     * Starts a dedicated looper thread. getLooper() waits until that thread's looper exists, so
     * workerHandler is never built on a null looper.
     */
    public HandlerExecutor(final String name) {
        thread = new HandlerThread(name);
        thread.start();
        workerHandler = new Handler(thread.getLooper());
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void post(final Runnable r) {
        workerHandler.post(r);
    }

    /**
     * Posts a {@link Runnable} to the android Main/UI thread.
     *
     * @param r {@link Runnable} to be executed on the Main/UI thread
     */
    @Override
    public void postToMain(final Runnable r) {
        // Goes through the worker queue first, so r reaches the main thread only after every task
        // already queued on the worker has run.
        post(new Runnable() {
            @Override
            public void run() {
                mainHandler.post(r);
            }
        });
    }

    @Override
    public void postAndWait(Runnable runnable) {
        // Already on the worker thread: run inline. Waiting here would deadlock, because the
        // worker could never reach the posted wrapper.
        if (workerHandler.getLooper() == Looper.myLooper()) {
            runnable.run();
        } else {
            Futures.DoneRunnable wrapper = new Futures.DoneRunnable(runnable);
            // Posting while holding the wrapper's lock means its run() cannot mark done and notify
            // before this thread is waiting. Interrupts are logged and the wait resumes.
            synchronized (wrapper) {
                workerHandler.post(wrapper);
                while (!wrapper.isDone()) {
                    try {
                        wrapper.wait();
                    } catch (InterruptedException e) {
                        Logger.error("HelpshiftDebug", "Exception in postAndWait : ", e);
                    }
                }
            }
        }
    }


    @Override
    public <T> Futures.FutureResult<T> submit(Futures.Task<T> task) {
        Futures.DoneRunnable wrapper = new Futures.DoneRunnable(task);
        Futures.FutureResult<T> fr = new Futures.FutureResult<>(task, wrapper);
        // Same inline path as postAndWait, so a get() issued from the worker thread cannot
        // deadlock.
        if (workerHandler.getLooper() == Looper.myLooper()) {
            // Run through the wrapper so the result is marked as done
            wrapper.run();
        } else {
            workerHandler.post(wrapper);
        }
        return fr;
    }
}
