package com.dorlabex.kpop;

/**
 * Hears each change of a cache record's state.
 */
public interface StatusListener {
    /**
     * Called once per change, with the key of the record whose state changed.
     */
    void onStatusChanged(String key, CacheItem.CacheState state);
}
