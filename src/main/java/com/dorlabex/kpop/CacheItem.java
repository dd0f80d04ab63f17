package com.dorlabex.kpop;

/**
 * The cache record of one track: its download state and the file that holds its copy.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /**
     * Strings start empty rather than null, so readers can test their length without a null check.
     */
    public String key = "";
    public CacheState state = CacheState.NONE;
    public String filePath = "";
    /** The copy is downloaded and kept. */
    public boolean keep;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
