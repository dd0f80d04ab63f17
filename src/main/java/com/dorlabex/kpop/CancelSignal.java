package com.dorlabex.kpop;

/**
 * A cancel flag set on one thread and read on another.
 */
public class CancelSignal implements CacheLoadTask {

    /**
     * Volatile so a cancel on one thread is seen by the reader without locking.
     */
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
