/*
 * Calls a client bound to the audio cache can make: start a download of a URI, set a track's
 * progress, downloaded flag or state, and ask whether it is tracked or cached, for its record, and
 * where its copy lives.
 */
package com.dorlabex.kpop;

import android.app.PendingIntent;

/**
 * What a bound client may ask of the audio cache.
 */
public interface AudioCacheControl {
    boolean download(String fromURI, boolean forceOverwrite, boolean autoPlay, PendingIntent pendingIntent);

    void setProgress(String key, int progress);

    void setDownloaded(String key, boolean downloaded);

    void setStatus(String key, CacheItem.CacheState status);

    CacheItem getCacheItem(String key);

    boolean isTracked(String key);

    boolean isCached(String key);

    String getFilePath(String fromURI);
}
