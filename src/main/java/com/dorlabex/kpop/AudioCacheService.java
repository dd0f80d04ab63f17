/*
 * Tracks which audio URIs are cached for the current cache file and drives helper services that
 * download files, save, load and update cache files, turning their local broadcasts into cache
 * state and the service's own AudioCache broadcasts. Control enters through onStartCommand, the
 * public methods and AudioCacheControl; results come back asynchronously to the four inner
 * receivers registered in onCreate. The state they share is the current map and filename, a static
 * registry of maps keyed by cache filename, the names of the file being saved or loaded, and a set
 * and counter of running downloads. The counter keeps the service in the foreground with a
 * progress notification. When it returns to zero, unsaved changes are written out.
 */
package com.dorlabex.kpop;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Also usable through a ServiceBinder. onDestroy detaches this service's listeners from every map
 * it touched, because the registry of maps is static and outlives the instance.
 */
public class AudioCacheService extends Service implements AudioCacheControl {

    /**
     * Handles FileDownloader broadcasts. A broadcast counts for this cache when its
     * AUDIO_CACHE_FILENAME equals currentFilename or the current map tracks the URI. Completions
     * for other cache files are forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioFilename = intent.getStringExtra("com.dorlabex.kpop.extra.AUDIO_CACHE_FILENAME");
            // A null filename never matches. A download started while currentFilename was "a"
            // gives false once the service has switched to "b", unless the new map tracks the URI
            // too.
            boolean is_for_this_cache = audioFilename != null && audioFilename.equals(currentFilename);
            if ("com.dorlabex.kpop.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromURI = intent.getStringExtra("com.dorlabex.kpop.extra.FROM_URI");
                // An empty or missing URI is dropped. pendingDownloads is a set, so a repeated
                // DOWNLOADING broadcast for the same URI adds it only once.
                if (fromURI != null && fromURI.length() > 0 && (is_for_this_cache || cacheMap.isTracked(fromURI))) {
                    String toPath = intent.getStringExtra("com.dorlabex.kpop.extra.TO_PATH");
                    cacheMap.setState(fromURI, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(fromURI);
                    broadcastDownloading(fromURI, toPath);
                }
            }
            // This chain starts with a plain if rather than else-if, but the action equals only
            // one constant, so at most one branch runs per broadcast.
            if ("com.dorlabex.kpop.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromURI = intent.getStringExtra("com.dorlabex.kpop.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (is_for_this_cache || cacheMap.isTracked(fromURI)) {
                        String toPath = intent.getStringExtra("com.dorlabex.kpop.extra.TO_PATH");
                        cacheMap.setDownloaded(fromURI, true);
                        cacheMap.setState(fromURI, CacheItem.CacheState.DOWNLOADED);
                        // The autoplay PendingIntent fires only when the AUTOPLAY flag is also
                        // set; a cancelled PendingIntent is ignored and does not stop the rest of
                        // the handling.
                        boolean autoplay = intent.getBooleanExtra("com.dorlabex.kpop.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.dorlabex.kpop.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // ignore
                                }
                            }
                        }
                        // Must be computed before the URI is removed below, because isDownloading
                        // reads pendingDownloads; afterwards it would always be false for
                        // downloads started under an earlier cache file.
                        boolean handle_complete = is_for_this_cache || (isDownloading(fromURI));
                        // Removal empties to null rather than leaving an empty set, which
                        // isDownloading and addPendingDownload both treat as no downloads.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromURI, toPath);
                        // Lowers the counter raised by download(); an extra call is harmless
                        // because downloadEnded clamps the counter at zero.
                        if (handle_complete) {
                            downloadEnded();
                        }
                    }
                    // Runs even when the current map also tracks the URI. When it does not, the
                    // block above was skipped, so the URI stays in pendingDownloads and the
                    // counter stays up until AudioCacheUpdaterReceiver hears back.
                    if (!is_for_this_cache) {
                        // The download belongs to another cache file: let the updater record it there
                        String toPath = intent.getStringExtra("com.dorlabex.kpop.extra.TO_PATH");
                        if (audioFilename != null && !audioFilename.isEmpty() && fromURI != null && !fromURI.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            // All original extras are copied first; the filename, KEY and PATH
                            // puts after them then override any values of the same names.
                            Intent updateCache = new Intent("com.dorlabex.kpop.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            updateCache.putExtras(intent.getExtras());
                            updateCache.putExtra("com.dorlabex.kpop.extra.AUDIO_CACHE_FILENAME", audioFilename);
                            updateCache.putExtra("com.dorlabex.kpop.extra.KEY", fromURI);
                            updateCache.putExtra("com.dorlabex.kpop.extra.PATH", toPath);
                            // ContextCompat starts a foreground service on Android O and later and
                            // a plain service before that.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateCache);
                        }
                    }
                }
            } else if ("com.dorlabex.kpop.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromURI = intent.getStringExtra("com.dorlabex.kpop.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0 && (is_for_this_cache || cacheMap.isTracked(fromURI))) {
                    long progressBytes = intent.getLongExtra("com.dorlabex.kpop.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.dorlabex.kpop.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.dorlabex.kpop.extra.TO_PATH");
                    // The notification shows only the last path segment: "/data/cache/song.mp3"
                    // gives "song.mp3". A '\\' separator is tried only when no '/' is present, and
                    // a name without either is shown whole.
                    String filename = "";
                    if (toPath != null) {
                        filename = toPath;
                        int pos = filename.lastIndexOf('/');
                        if (pos < 0) {
                            pos = filename.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            filename = filename.substring(pos + 1);
                        }
                    }
                    // The builder is shared with download(), which resets the content text to
                    // empty each time a download is requested.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                    // Uses the same id as startForeground, so this replaces the foreground
                    // notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.dorlabex.kpop.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra("com.dorlabex.kpop.extra.FROM_URI");
                // A download started for an earlier cache file is still counted down here.
                if (fromURI != null && fromURI.length() > 0 && (is_for_this_cache || cacheMap.isTracked(fromURI) || isDownloading(fromURI))) {
                    // State is written only into a map that owns the URI; a URI known only through
                    // pendingDownloads still gets counted down below.
                    if (is_for_this_cache || cacheMap.isTracked(fromURI)) {
                        cacheMap.setState(fromURI, CacheItem.CacheState.CANCELLED);
                    }
                    boolean handle_complete = is_for_this_cache || (isDownloading(fromURI));
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromURI);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (handle_complete) {
                        downloadEnded();
                    }
                }
            } else if ("com.dorlabex.kpop.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra("com.dorlabex.kpop.extra.FROM_URI");
                // A download started for an earlier cache file is still counted down here.
                if (fromURI != null && fromURI.length() > 0 && (is_for_this_cache || cacheMap.isTracked(fromURI) || isDownloading(fromURI))) {
                    if (is_for_this_cache || cacheMap.isTracked(fromURI)) {
                        cacheMap.setState(fromURI, CacheItem.CacheState.ERROR);
                    }
                    String error_message = intent.getStringExtra("com.dorlabex.kpop.extra.ERROR_MESSAGE");
                    // A non-empty message from the downloader is passed on in the service's own
                    // ERROR broadcast; otherwise the generic error with an empty FILE extra is
                    // sent.
                    if (error_message != null && error_message.length() > 0) {
                        Intent errorBroadcast = new Intent();
                        errorBroadcast.setAction("com.dorlabex.kpop.AudioCache.broadcast.ERROR");
                        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        errorBroadcast.putExtra("com.dorlabex.kpop.extra.FILE", error_message);
                        broadcastManager.sendBroadcast(errorBroadcast);
                    } else {
                        broadcastError();
                    }
                    boolean handle_complete = is_for_this_cache || (isDownloading(fromURI));
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromURI);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (handle_complete) {
                        downloadEnded();
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Only the save named by savingFilename is acted on, so a
     * result for a superseded save is ignored. Each outcome clears savingFilename, which lets
     * startSaver accept that file again, and then starts any load waiting in nextFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorlabex.kpop.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.dorlabex.kpop.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // lastSavedTime takes the time the save started, so status changes made
                    // since then still count as unsaved.
                    lastSavedTime = savingStartedTime;
                    broadcastSaved(filename);
                    savingFilename = "";
                    // Clearing nextFilename after startLoader is harmless because startLoader
                    // already clears it when the names match.
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            } else if ("com.dorlabex.kpop.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dorlabex.kpop.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            } else if ("com.dorlabex.kpop.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // As with cancellation, lastSavedTime is not advanced, so the changes remain
                // pending.
                String filename = intent.getStringExtra("com.dorlabex.kpop.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results in three cases: a merge-and-delete load started by
     * loadAndMerge, a load of the current file, and a load of another file named by
     * loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorlabex.kpop.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.dorlabex.kpop.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // The merge path looks up the loaded map in the static registry under its own
                    // filename; if none is there, nothing is merged and no LOADED broadcast is
                    // sent.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.dorlabex.kpop.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean mergedAndDeleted = false;
                        // A file equal to the current one is never merged into itself and deleted.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap audioCacheMap = getCacheMap(filename);
                            if (audioCacheMap != null) {
                                // The listeners are attached before the map becomes current, so
                                // status changes made during the merge already reach this service.
                                audioCacheMap.deleteListener = deleteListener;
                                audioCacheMap.statusListener = statusListener;
                                // Items from the in-memory map are merged into the loaded one. The
                                // loaded map then becomes current and is registered under
                                // currentFilename, so the old file's contents live on under the
                                // current name.
                                if (audioCacheMap != cacheMap && cacheMap != null) {
                                    audioCacheMap.mergeFrom(cacheMap);
                                }
                                cacheMap = audioCacheMap;
                                registerCacheMap(currentFilename, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs in the background, and its
                                // result is not used.
                                File f = getFileStreamPath(filename);
                                String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean success) {
                                            // nothing to do once the merged file is gone
                                        }
                                    }).execute(path);
                                }
                                // Flagging the name makes later loadAndMerge calls skip it, and
                                // dropping the registry entry stops the merged map from being
                                // found under the old name.
                                markFileNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                mergedAndDeleted = true;
                            }
                        }
                        if (mergedAndDeleted) {
                            // Moving lastChangedTime past lastSavedTime makes hasUnsavedChanges
                            // true, so the merged map is written out on the next saveIfChanged.
                            lastChangedTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // When the registry holds a map for the file, switchCache adopts it and
                        // merges in the items gathered in the interim map while the load was
                        // running.
                        switchCache(filename, true);
                        if (filename.equals(nextFilename)) {
                            nextFilename = "";
                        }
                        lastChangedTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Clearing loadingFilename lets a later startLoader for the same name run
                        // again.
                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        // Another file's map now waits in the registry for a later switch.
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.dorlabex.kpop.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dorlabex.kpop.extra.FILENAME");
                // Only the load this service is waiting for is reported; stale cancellations are
                // ignored.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.dorlabex.kpop.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.dorlabex.kpop.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dorlabex.kpop.extra.MERGE_AND_DELETE", false);
                // For a merge, a missing file is only recorded so loadAndMerge does not ask for it
                // again; no error is broadcast.
                if (mergeAndDelete) {
                    markFileNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }

            } else if ("com.dorlabex.kpop.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dorlabex.kpop.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dorlabex.kpop.extra.MERGE_AND_DELETE", false);
                // A failed merge load sets no flag, so a later loadAndMerge for the same name
                // tries again.
                if (mergeAndDelete) {
                    // ignore
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded into a cache file other than the
     * current one. Only URIs still in pendingDownloads lower the active-download counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorlabex.kpop.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.dorlabex.kpop.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.dorlabex.kpop.extra.PATH");
                    // Fires the autoplay PendingIntent when the updater's broadcast carries the
                    // AUTOPLAY flag and the intent.
                    boolean autoplay = intent.getBooleanExtra("com.dorlabex.kpop.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.dorlabex.kpop.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // ignore
                            }
                        }
                    }
                    // The URI is still pending here only when FileDownloaderReceiver skipped its
                    // own completion handling, because the current map did not track it. Otherwise
                    // only the DOWNLOADED broadcast is repeated.
                    if (isDownloading(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        downloadEnded();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }

            } else if ("com.dorlabex.kpop.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.dorlabex.kpop.extra.KEY");
                // Cancellation and error only settle the counter; no state or broadcast is
                // produced, since the item belongs to another cache file.
                if (key != null && key.length() > 0 && isDownloading(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    downloadEnded();
                }
            } else if ("com.dorlabex.kpop.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.dorlabex.kpop.extra.KEY");
                if (key != null && key.length() > 0 && isDownloading(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    downloadEnded();
                }
            }
        }
    }

    /**
     * Set in onCreate. Every receiver registration and outgoing broadcast goes through this
     * in-process manager.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Static, so it is shared by every instance and by code calling registerCacheMap and
     * getCacheMap. Created lazily, and keyed by cache filename.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * An empty string means no cache file has been chosen yet; changeCache treats that case by
     * merging instead of saving.
     */
    private String currentFilename = "";
    /**
     * The name of a load to start once the running save reports back.
     */
    private String nextFilename = "";
    /**
     * The file whose save is running, or "" when idle; it is set to "" when the saver receiver is
     * registered in onCreate.
     */
    private String savingFilename;
    /**
     * The file whose load is running, or "" when idle; it is set to "" alongside the loader
     * receiver registration.
     */
    private String loadingFilename;
    /**
     * URIs with a running download; it is null whenever it would be empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Raised once per download() call that gets past the pending check, including calls that end
     * at once; downloadEnded lowers it and holds it at zero or above.
     */
    private int activeDownloads;
    /**
     * Wall-clock milliseconds. An unsaved change exists whenever lastChangedTime is greater than
     * lastSavedTime.
     */
    private long lastChangedTime;
    private long lastSavedTime;
    /**
     * Captured when a save starts and copied into lastSavedTime only when that save succeeds.
     */
    private long savingStartedTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Created in the constructor and attached to every map this service adopts, so delete results
     * from any of them become DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.DeleteListener deleteListener;
    /**
     * The map for currentFilename. It is package-private and becomes null after onDestroy.
     */
    AudioCacheMap cacheMap;
    private StatusListener statusListener;
    /**
     * Called after the service's own status handling whenever it is non-null.
     */
    private StatusListener externalListener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * The listeners are created before the first map so they can be attached to it. The
     * statusListener is attached to the first map only in onCreate.
     */
    public AudioCacheService() {
        deleteListener = new AudioCacheMap.DeleteListener() {
            @Override
            public void onDeleted(String fromURI, String fromPath, boolean success) {
                if (success) {
                    broadcastDeleted(fromURI, fromPath);
                } else {
                    // getString runs only when the callback fires, after the service is attached
                    // to its context.
                    broadcastErrorMessage(fromURI, getString(R.string.unable_to_delete_file, fromPath));
                }
            }
        };
        cacheMap = new AudioCacheMap(deleteListener);
        statusListener = new StatusListener() {
            @Override
            public void onStatusChanged(String key, CacheItem.CacheState state) {
                // Each status change marks the cache as changed, which drives saveIfChanged.
                lastChangedTime = System.currentTimeMillis();
                broadcastStatus(key, state);
                if (externalListener != null) {
                    externalListener.onStatusChanged(key, state);
                }
            }
        };
    }

    /**
     * An empty or null filename is ignored, and a null map removes the entry; the registry itself
     * is created on first use.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMap != null) {
                cacheMaps.put(filename, cacheMap);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty name, an empty registry or an unknown file.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(filename);
            }
        }
        return null;
    }

    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * The saver intent carries only the filename, so the map is put into the registry first, where
     * the saver can look it up by name.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        // A second save of the file already being saved is dropped. A save of a different file
        // replaces savingFilename, so the earlier save's result is then ignored by the receiver.
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent saver = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, map);
            saver.putExtra("com.dorlabex.kpop.extra.FILENAME", filename);
            savingFilename = filename;
            savingStartedTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saver);
        }
    }

    /**
     * The same rule as startSaver: a load of the file already loading is dropped. It is started as
     * an ordinary service, not a foreground one.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent loader = new Intent(this, AudioCacheLoader.class);
            loader.putExtra("com.dorlabex.kpop.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loader);
            if (filename.equals(nextFilename)) {
                nextFilename = "";
            }
        }
    }

    /**
     * With no registered map, a fresh empty map is registered at once and a load is started. Its
     * LOADED broadcast later comes back through switchCache, which then finds the registered map.
     * currentFilename changes in both branches.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap audioCacheMap = getCacheMap(filename);
        if (audioCacheMap == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            registerCacheMap(filename, cacheMap);
            startLoader(filename);
        } else {
            audioCacheMap.deleteListener = deleteListener;
            audioCacheMap.statusListener = statusListener;
            // merge copies the outgoing map's items into the adopted one; an identical object is
            // never merged with itself.
            if (merge && cacheMap != null && audioCacheMap != cacheMap) {
                audioCacheMap.mergeFrom(cacheMap);
            }
            cacheMap = audioCacheMap;
        }
        currentFilename = filename;
    }

    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Static so it needs only a Context. The flag is stored under "notfound_" plus the filename in
     * private preferences named "AudioCacheService" and written asynchronously with apply;
     * loadAndMerge reads it.
     */
    private static void markFileNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    private boolean hasUnsavedChanges() {
        // Example: a save starts at 900 and succeeds, so lastSavedTime is 900; a status change at
        // 1000 sets lastChangedTime to 1000, and the result is true until another save succeeds.
        return lastChangedTime > lastSavedTime;
    }

    /**
     * Example: two downloads raise the counter to 2. The first end leaves 1 and keeps the
     * notification; the second reaches 0, saves any changes and leaves the foreground, with true
     * removing the notification.
     */
    private void downloadEnded() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    private void addPendingDownload(String fromURI) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromURI);
    }

    /**
     * Built once and reused for the foreground and progress notifications on the "audio_cache"
     * channel, which onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is returned on each bind, wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before the receivers are registered below and before anything calls a
        // broadcast method.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A fresh map replaces the static EMPTY instance, so the status listener is never attached
        // to that shared object.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = statusListener;

        // Each receiver is registered once, and its idle filename is reset along with it.
        if (this.downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.dorlabex.kpop.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.dorlabex.kpop.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.dorlabex.kpop.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.dorlabex.kpop.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.dorlabex.kpop.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.dorlabex.kpop.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.dorlabex.kpop.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.dorlabex.kpop.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, saverFilter);
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.dorlabex.kpop.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.dorlabex.kpop.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.dorlabex.kpop.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.dorlabex.kpop.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.dorlabex.kpop.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.dorlabex.kpop.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.dorlabex.kpop.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no helper result reaches the service while it is
        // being torn down.
        if (this.downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This may start a save, but its result will not be heard because the saver receiver is
        // already gone.
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // Listeners are cleared only on maps that still hold this instance's statusListener,
        // compared by identity.
        if (cacheMaps != null) {
            // Maps this service switched away from keep its listeners in the registry too.
            for (AudioCacheMap map : cacheMaps.values()) {
                if (map.statusListener == statusListener) {
                    map.statusListener = null;
                    map.deleteListener = null;
                }
            }
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Assumes an intent with an action; the START_NOT_STICKY result means the system does not
        // recreate the service just to redeliver one.
        String action = intent.getAction();
        if (action.equals("com.dorlabex.kpop.AudioCache.action.START")) {
            // noop
        } else if (action.equals("com.dorlabex.kpop.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.dorlabex.kpop.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current cache file; if both are
            // empty, saveCache does nothing.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            boolean only_if_changed = intent.getBooleanExtra("com.dorlabex.kpop.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED the save is skipped unless hasUnsavedChanges is true; without
            // it the save always starts.
            if (!only_if_changed || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.dorlabex.kpop.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.dorlabex.kpop.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            startLoader(filename);
        } else if (action.equals("com.dorlabex.kpop.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.dorlabex.kpop.AudioCache.action.DOWNLOAD")) {
            // The same path as the AudioCacheControl download method, with options taken from
            // extras.
            String fromURI = intent.getStringExtra("com.dorlabex.kpop.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dorlabex.kpop.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dorlabex.kpop.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.dorlabex.kpop.extra.AUTOPLAY_INTENT");
            download(fromURI, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.dorlabex.kpop.AudioCache.action.DELETE")) {
            String fromURI = intent.getStringExtra("com.dorlabex.kpop.extra.FROM_URI");
            deleteCacheFile(fromURI);
        }
        return START_NOT_STICKY;
    }

    /**
     * Each broadcast helper adds CATEGORY_DEFAULT, matching the category used in the service's own
     * filters, and sends through the local manager.
     */
    final void broadcastDownloaded(String fromURI, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.dorlabex.kpop.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dorlabex.kpop.extra.FROM_URI", fromURI);
        broadcast.putExtra("com.dorlabex.kpop.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDownloading(String fromURI, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.dorlabex.kpop.AudioCache.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dorlabex.kpop.extra.FROM_URI", fromURI);
        broadcast.putExtra("com.dorlabex.kpop.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String fromURI, String fromPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.dorlabex.kpop.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dorlabex.kpop.extra.FROM_URI", fromURI);
        broadcast.putExtra("com.dorlabex.kpop.extra.TO_PATH", fromPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.dorlabex.kpop.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE extra marks an error not tied to a specific item.
        broadcast.putExtra("com.dorlabex.kpop.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.dorlabex.kpop.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dorlabex.kpop.extra.ERROR_MESSAGE", errorMessage);
        broadcast.putExtra("com.dorlabex.kpop.extra.FILE", file);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.dorlabex.kpop.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dorlabex.kpop.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.dorlabex.kpop.AudioCache.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dorlabex.kpop.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.dorlabex.kpop.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dorlabex.kpop.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastStatus(String key, CacheItem.CacheState state) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.dorlabex.kpop.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The state travels as its enum name string, not as the enum itself.
        broadcast.putExtra("com.dorlabex.kpop.extra.STATUS", state.name());
        broadcast.putExtra("com.dorlabex.kpop.extra.FILE", key);
        broadcastManager.sendBroadcast(broadcast);
    }

    final boolean isDownloading(String fromURI) {
        // False for a null URI or when no downloads are pending.
        return pendingDownloads != null && fromURI != null && pendingDownloads.contains(fromURI);
    }

    /**
     * Queues a download without overwriting and without autoplay.
     * @param fromURI The URI of the file to download.
     * @return true if the download was queued, is already running or the file is already cached, false otherwise.
     */
    public final boolean queueDownload(String fromURI) {
        return download(fromURI, false, false, null);
    }

    /**
     * Cancels a download that is queued or in progress.
     * @param fromURI The URI of the download to cancel.
     */
    public final void cancelDownload(String fromURI) {
        // Only QUEUED or DOWNLOADING items are cancelled. The state changes later, when
        // FileDownloader's CANCELLED broadcast reaches FileDownloaderReceiver.
        if (cacheMap != null && fromURI != null && fromURI.length() > 0) {
            CacheItem.CacheState state = cacheMap.getState(fromURI);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.dorlabex.kpop.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.dorlabex.kpop.extra.FROM_URI", fromURI);
                cancelIntent.putExtra("com.dorlabex.kpop.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.dorlabex.kpop.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Deletes a cache file at a given key.
     * @param fromURI The key of the cached item.
     * @return true if the item is cached and its file is being deleted or already gone.
     */
    public final boolean deleteCacheFile(final String fromURI) {
        // Nothing happens unless CachePreferences allows caching and the current map reports the
        // URI as cached.
        if (this.cacheMap != null && fromURI != null && fromURI.length() > 0 && CachePreferences.isAllowed() && this.cacheMap.isCached(fromURI)) {
            String toPath = this.cacheMap.getFilePath(fromURI);
            if (toPath != null && toPath.length() > 0) {
                File currentFile = new File(toPath);
                if (currentFile.exists()) {
                    // Runs after the background delete, captures toPath, and only then resets the
                    // item and broadcasts.
                    FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean success) {
                            if (success) {
                                cacheMap.setDownloaded(fromURI, false);
                                cacheMap.setState(fromURI, CacheItem.CacheState.READY);
                                broadcastDeleted(fromURI, toPath);
                            } else {
                                broadcastErrorMessage(fromURI, getString(R.string.unable_to_delete_file, toPath));
                            }
                        }
                    };
                    FileDeleteTask task = new FileDeleteTask(callback);
                    task.execute(toPath);
                    return true;
                } else {
                    // The file is already gone, so the item is reset at once and no DELETED
                    // broadcast is sent.
                    cacheMap.setDownloaded(fromURI, false);
                    cacheMap.setState(fromURI, CacheItem.CacheState.READY);
                }
            }
            // Also returned when the recorded path is empty, although nothing was deleted then.
            return true;
        }
        return false;
    }

    public final void loadAndMerge(String newFilename) {
        // newFilename must not be null, since length() is called on it.
        if (newFilename.length() > 0) {
            boolean fileNotFound = false;
            if (newFilename.length() > 0) {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (preferences != null) {
                    fileNotFound = preferences.getBoolean("notfound_" + newFilename, false);
                }
            }
            // Names flagged by markFileNotFound and the current file are skipped. The rest of the
            // merge happens in AudioCacheLoaderReceiver when the load reports LOADED with
            // MERGE_AND_DELETE.
            if (!fileNotFound && !newFilename.equals(currentFilename)) {
                Intent loader = new Intent(this, AudioCacheLoader.class);
                loader.putExtra("com.dorlabex.kpop.extra.FILENAME", newFilename);
                loader.putExtra("com.dorlabex.kpop.extra.MERGE_AND_DELETE", true);
                startService(loader);
            }
        }
    }

    public final void changeCache(String newFilename) {
        // Cases: with no current map, switch without saving. With no current file, switch and
        // merge the interim items into the new file's map. Otherwise register and save the old
        // file, then switch without merging, so items from "a" never leak into "b".
        if (newFilename.length() > 0) {
            if (cacheMap != null) {
                if (newFilename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename != null && currentFilename.length() > 0) {
                    registerCacheMap(currentFilename, cacheMap);
                    saveCache(currentFilename);
                } else {
                    switchCache(newFilename, true);
                    return;
                }
            }
            switchCache(newFilename, false);
        }
    }

    /**
     * The file a recorded path stands for: relative paths are under the cache folder.
     */
    public final String getCacheFilePath(String filePath) {
        // Example: "x/song.mp3" becomes the map's directory plus "/x/song.mp3". An absolute path
        // is returned unchanged, and so is a relative one when there is no map.
        File file = new File(filePath);
        if (!file.isAbsolute() && cacheMap != null) {
            file = new File(cacheMap.getDirectory(), filePath);
        }
        return file.getPath();
    }

    //region AudioCacheControl implementation

    @Override
    public final boolean download(String fromURI, boolean forceOverwrite, boolean autoPlay, PendingIntent pendingIntent) {
        // Returns true early for a running download without raising the counter again.
        if (isDownloading(fromURI)) {
            return true;
        }
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // The counter is raised and the service made foreground before the checks below, so a
        // notification exists while the download is starting; a request that starts none lowers
        // it again.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        if (this.cacheMap != null && fromURI != null && fromURI.length() > 0) {
            // Without forceOverwrite, a cached URI whose file still exists is reported as
            // ALREADY_IN_CACHE and its counter increment is undone. If the file is gone, a fresh
            // download is started.
            if (!forceOverwrite && this.cacheMap.isCached(fromURI)) {
                String toPath = this.cacheMap.getFilePath(fromURI);
                File currentFile = new File(toPath);
                if (currentFile.exists()) {
                    this.cacheMap.setState(fromURI, CacheItem.CacheState.READY);
                    Intent alreadyCached = new Intent();
                    alreadyCached.setAction("com.dorlabex.kpop.AudioCache.broadcast.ALREADY_IN_CACHE");
                    alreadyCached.addCategory(Intent.CATEGORY_DEFAULT);
                    alreadyCached.putExtra("com.dorlabex.kpop.extra.FROM_URI", fromURI);
                    alreadyCached.putExtra("com.dorlabex.kpop.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(alreadyCached);
                    downloadEnded();
                    return true;
                }
            }
            // Downloads start only when CachePreferences allows caching; otherwise the code falls
            // through to the false return below.
            if (CachePreferences.isAllowed())
            {
                this.cacheMap.setState(fromURI, CacheItem.CacheState.QUEUED);
                File folder = new File(this.cacheMap.getDirectory());
                folder.mkdirs();
                // A temp path is recorded in the map first, and TO_PATH is then read back through
                // getFilePath, so the downloader writes where the map expects.
                String path = this.cacheMap.createTempPath(fromURI);
                this.cacheMap.setPath(fromURI, path);
                Intent downloader = new Intent(this, FileDownloader.class);
                downloader.putExtra("com.dorlabex.kpop.extra.FROM_URI", fromURI);
                downloader.putExtra("com.dorlabex.kpop.extra.TO_PATH", this.cacheMap.getFilePath(fromURI));
                downloader.putExtra("com.dorlabex.kpop.extra.ACCEPT_HEADER", "audio/*");
                downloader.putExtra("com.dorlabex.kpop.extra.AUTOPLAY", autoPlay);
                downloader.putExtra("com.dorlabex.kpop.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloader.putExtra("com.dorlabex.kpop.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    downloader.putExtra("com.dorlabex.kpop.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                // The downloader is always told not to overwrite, even when forceOverwrite was
                // true; forceOverwrite only skips the already-cached check above.
                downloader.putExtra("com.dorlabex.kpop.extra.OVERWRITE", false);
                ArrayList<String> badMimeTypes = new ArrayList<>();
                badMimeTypes.add("text/html");
                // The downloader is passed a list of unacceptable MIME types containing text/html,
                // alongside the audio Accept header.
                downloader.putStringArrayListExtra("com.dorlabex.kpop.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);

                startService(downloader);
                // The URI is marked pending after the service is started; the DOWNLOADING
                // broadcast adds it again harmlessly.
                addPendingDownload(fromURI);
                return true;
            }
        }
        // An empty URI, a missing map or caching that is not allowed undoes the increment and
        // reports failure.
        downloadEnded();
        return false;
    }

    @Override
    public final void setProgress(String key, int progress) {
        // Each delegate below does nothing, or returns a default, when there is no current map,
        // such as after onDestroy.
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    @Override
    public final void setDownloaded(String key, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, downloaded);
        }
    }

    @Override
    public final void setStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setState(key, status);
        }
    }

    @Override
    public final CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        // An empty item rather than null, so callers need no null check.
        return CacheItem.empty();
    }

    @Override
    public final boolean isTracked(String key) {
        if (cacheMap != null) {
            return cacheMap.isTracked(key);
        }
        return false;
    }

    @Override
    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    @Override
    public final String getFilePath(String fromURI) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(fromURI);
        }
        return "";
    }
    //endregion
}
