package com.helpshift.util.concurrent;

/**
 * Interface for an abstract task executor like a thread etc.
 */
public interface TaskExecutor {

    /**
     * Submits a task given by {@link Futures.Task} and returns {@link Futures.FutureResult}. The result of the
     * computation can be obtained by calling {@link Futures.FutureResult#get()} , note that this will
     * block until the result is available.
     * @param callable : {@link Futures.Task} to be executed
     * @param <T> : Value type of {@link Futures.FutureResult}
     * @return {@link Futures.FutureResult} object in which result of the computation can be retrieved
     */
    <T> Futures.FutureResult<T> submit(Futures.Task<T> callable);

    /**
     * Posts a {@link Runnable} to the executor. Posting a runnable would add it to the
     * back of the execution queue and will eventually be processed.
     * @param r : {@link Runnable} to be executed
     */
    void post(Runnable r);

    /**
     * Posts a {@link Runnable} to the android Main/UI thread.
     *
     * @param r {@link Runnable} to be executed on the Main/UI thread
     */
    void postToMain(Runnable r);

    /**
     * Posts a {@link Runnable} to the executor for execution. Will
     * block until the task is executed.
     * @param r : {@link Runnable} to be executed
     */
    void postAndWait(Runnable r);
}
