/*
 * Handles each save request on the IntentService worker thread: it shows a foreground
 * notification, asks AudioCacheService for the map registered under the request's file name,
 * writes that map to the file, and announces the outcome by local broadcast. A CANCEL request sets
 * a flag in onStartCommand, so saves handled after it report CANCELLED without writing.
 */
package com.dorlabex.kpop;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map registered under a file name to that file, and reports SAVED, CANCELLED or
 * ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Written in onStartCommand and read on the worker thread, hence volatile; nothing here clears
     * it once set.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The worker handles intents one at a time, so a cancel is noted here, where it is seen at
        // once; the intent is still queued, and onHandleIntent drops it.
        if (null != intent && "com.dorlabex.kpop.AudioCacheSaver.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null == intent || "com.dorlabex.kpop.AudioCacheSaver.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Started as a foreground service, so it shows it works in the foreground.
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
        String filename = intent.getStringExtra("com.dorlabex.kpop.extra.FILENAME");
        // When no map is registered under this name, the result stays ERROR.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR is the default, so a missing map and a failed write both report it.
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if (null != map) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Passing true also removes the notification before the result is announced.
        stopForeground(true);
        // The action name carries the result, e.g. the action ending in broadcast.SAVED, so a
        // listener filters on the outcome it wants; the file name extra tells which cache it was.
        Intent broadcast = new Intent("com.dorlabex.kpop.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dorlabex.kpop.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
