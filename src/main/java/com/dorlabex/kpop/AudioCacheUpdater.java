/*
 * Each SET_DOWNLOADED request runs on the IntentService worker thread under a foreground
 * notification. The map AudioCacheService already holds for the file name is updated in place, so
 * anyone sharing it sees the change; otherwise a fresh map is read from disk, and a missing file
 * starts it empty. The broadcast echoes every extra of the request, so the sender can match the
 * reply to what it asked.
 */
package com.dorlabex.kpop;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the one in use: SET_DOWNLOADED loads that
 * file's map, marks KEY downloaded at PATH and saves it, then reports SAVED, CANCELLED or ERROR
 * with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * Passed to AudioCacheMap.load as its cancellation task, so a cancel can stop a file read part
     * way; it is tripped from onStartCommand and never reset here.
     */
    private final CancelSignal cancelSignal = new CancelSignal();

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent && "com.dorlabex.kpop.AudioCacheUpdater.action.CANCEL".equals(intent.getAction())) {
            cancelSignal.cancel();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Anything but SET_DOWNLOADED, including the CANCEL intent that onStartCommand already
        // acted on, is dropped without a broadcast.
        if (null == intent || !"com.dorlabex.kpop.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        // Started as a foreground service, so it shows it works in the foreground.
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
        String filename = intent.getStringExtra("com.dorlabex.kpop.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dorlabex.kpop.extra.KEY");
        String path = intent.getStringExtra("com.dorlabex.kpop.extra.PATH");
        String result = "ERROR";
        // A missing or empty file name or key skips the update and reports ERROR.
        if (null != filename && filename.length() > 0 && null != key && key.length() > 0) {
            try {
                // A map that AudioCacheService already holds is changed directly, without reading
                // the file.
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (null == map) {
                    map = new AudioCacheMap(null);
                    try {
                        map.load(this, filename, cancelSignal);
                    } catch (FileNotFoundException e) {
                        // a new cache file
                    }
                }
                // Checked after loading: load returns early on cancel, and a partly read map must
                // not be saved over the file.
                if (cancelSignal.isCancelled()) {
                    result = "CANCELLED";
                } else {
                    // These three calls make isCached true for the key once the path is non-empty;
                    // setState also notifies the map's status listener if the state changes.
                    map.setPath(key, path);
                    map.setDownloaded(key, true);
                    map.setState(key, CacheItem.CacheState.DOWNLOADED);
                    map.save(this, filename);
                    result = "SAVED";
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        stopForeground(true);
        Intent broadcast = new Intent("com.dorlabex.kpop.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // getExtras is null when the request carried no extras; otherwise the file name, KEY and
        // PATH are echoed back.
        if (null != intent.getExtras()) {
            broadcast.putExtras(intent.getExtras());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
