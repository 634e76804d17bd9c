/*
 * Lets a caller wait for a Runnable to finish and then read what it stored. DoneRunnable runs its
 * wrapped runnable while holding its own lock, then marks itself done and wakes waiters;
 * FutureResult.get waits on that same lock until done and returns the Task's runnableValue.
 */
package com.helpshift.util.concurrent;

public class Futures {


    public static abstract class Task <T> implements Runnable{
        public T runnableValue;
    }

    public static class DoneRunnable implements Runnable {
        private final Runnable runnable;
        private boolean done = false;

        DoneRunnable(final Runnable runnable) {
            this.runnable = runnable;
        }

        public boolean isDone() {
            return this.done;
        }

        @Override
        public void run() {
            synchronized (this) {
                runnable.run();
                // Set and notified inside the lock, so a waiter that checks isDone under that lock
                // cannot miss the wake-up.
                done = true;
                notifyAll();
            }
        }
    }

    public static class FutureResult<T> {
        private final Task<T> task;
        private final DoneRunnable completion;

        FutureResult(final Task<T> task, final DoneRunnable runnable) {
            this.task = task;
            this.completion = runnable;
        }

        public T get() {
            synchronized (completion) {
                while (!completion.isDone()) {
                    try {
                        completion.wait();
                    } catch (InterruptedException e) {
                        //pass
                    }
                }
            }
            return task.runnableValue;
        }
    }
}
