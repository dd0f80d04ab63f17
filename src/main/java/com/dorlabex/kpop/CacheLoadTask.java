package com.dorlabex.kpop;

/**
 * A cache load that another thread may cancel.
 */
public interface CacheLoadTask {
    /**
     * Only asks to stop; the load must check isCancelled itself.
     */
    void cancel();

    boolean isCancelled();
}
