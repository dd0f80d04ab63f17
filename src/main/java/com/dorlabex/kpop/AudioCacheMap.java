/*
 * Keeps one CacheItem per track key in a concurrent map, and persists the records as a JSON object
 * whose items array holds each record's key, state, filePath, keep and progress. The setters
 * create a record on first use through track and ignore null keys, while the getters fall back to
 * CacheItem.empty() for unknown keys. setState notifies the status listener only on a real change.
 * load merges a file's records into the map and can stop early when its task is cancelled; save
 * rewrites the whole file from the current records.
 */
package com.dorlabex.kpop;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache records of the tracks, by URI, and the JSON file in the app's files that keeps them.
 * Copies are stored under the app's temporary folder.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String fromURI, String fromPath, boolean success);
    }

    /** A shared placeholder for services that have no map of their own yet. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * The listeners are volatile public fields, so another thread can attach or replace them after
     * construction; statusListener starts out null and is called only from setState.
     */
    public volatile StatusListener statusListener;
    public volatile DeleteListener deleteListener;
    /**
     * A ConcurrentHashMap lets threads share it, and it rejects null keys, which is why each
     * method that takes a key checks it for null first.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Returns the key's record, creating and storing a new one on first use, so the setters can be
     * called in any order for a new track.
     */
    private CacheItem track(String key) {
        CacheItem item = items.get(key);
        if (null == item) {
            item = new CacheItem();
            item.key = key;
            items.put(key, item);
        }
        return item;
    }

    public boolean isTracked(String key) {
        return null != key && items.containsKey(key);
    }

    /** The track's copy is downloaded and kept. */
    public boolean isCached(String key) {
        CacheItem item = null != key ? items.get(key) : null;
        // Being tracked is not enough: the record must be marked kept by setDownloaded and carry a
        // non-empty path from setPath or load.
        return null != item && item.keep && item.filePath.length() > 0;
    }

    public CacheItem getItem(String key) {
        CacheItem item = null != key ? items.get(key) : null;
        // Unknown or null keys give CacheItem.empty() instead of null, so getState and getFilePath
        // use the result directly.
        return null != item ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public void setState(String key, CacheItem.CacheState state) {
        if (null == key) {
            return;
        }
        CacheItem item = track(key);
        // Setting the same state again does nothing, so the listener hears each transition once.
        if (item.state != state) {
            item.state = state;
            // Copied into a local so the listener cannot become null between the check and the
            // call.
            StatusListener listener = statusListener;
            if (null != listener) {
                listener.onStatusChanged(key, state);
            }
        }
    }

    public void setDownloaded(String key, boolean downloaded) {
        if (null != key) {
            track(key).keep = downloaded;
        }
    }

    public void setPath(String key, String path) {
        if (null != key) {
            // A null path is stored as the empty string, which isCached then treats as no copy.
            track(key).filePath = null != path ? path : "";
        }
    }

    public void setProgress(String key, int progress) {
        if (null != key) {
            track(key).progress = progress;
        }
    }

    public String getFilePath(String key) {
        return getItem(key).filePath;
    }

    public String getDirectory() {
        // getDirectory and createTempPath both derive from java.io.tmpdir, so all copies land in
        // one audio_cache folder there; the folder is not created here.
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /** A new path for a track's copy to be downloaded to, named after its URL. */
    public String createTempPath(String key) {
        String name = URLUtil.guessFileName(key, null, null);
        return new File(getDirectory(), UUID.randomUUID() + "_" + name).getPath();
    }

    /** Takes the other map's records, over its own. */
    public void mergeFrom(AudioCacheMap other) {
        // putAll copies references, so both maps then share the same CacheItem objects, and for a
        // key in both, the other map's record replaces this one's.
        items.putAll(other.items);
    }

    public void load(Context context, String filename, CacheLoadTask task) throws IOException {
        FileInputStream in = context.openFileInput(filename);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            // Reading stops at end of stream or as soon as the task is cancelled.
            for (int n; (n = in.read(buffer)) > 0 && !task.isCancelled(); ) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        // A load cancelled while reading leaves the map untouched, since nothing has been parsed
        // yet.
        if (task.isCancelled()) {
            return;
        }
        try {
            JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
            // Cancellation between records leaves the records parsed so far in the map.
            for (int i = 0; i < array.length() && !task.isCancelled(); i++) {
                JSONObject o = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.key = o.getString("key");
                // valueOf throws IllegalArgumentException for a name that is not a CacheState,
                // which the catch below turns into an IOException, as it does malformed JSON.
                item.state = CacheItem.CacheState.valueOf(o.getString("state"));
                // Missing optional fields take the opt defaults: an empty path, not kept, and
                // progress 0.
                item.filePath = o.optString("filePath");
                item.keep = o.optBoolean("keep");
                item.progress = o.optInt("progress");
                items.put(item.key, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            // Records read before the bad entry stay in the map.
            throw new IOException("Unreadable cache file " + filename, e);
        }
    }

    public void save(Context context, String filename) throws IOException {
        try {
            // The JSON is built before the file is opened, so a JSONException leaves the old file
            // as it was.
            JSONArray array = new JSONArray();
            for (CacheItem item : items.values()) {
                JSONObject o = new JSONObject();
                o.put("key", item.key);
                o.put("state", item.state.name());
                o.put("filePath", item.filePath);
                o.put("keep", item.keep);
                o.put("progress", item.progress);
                array.put(o);
            }
            // MODE_PRIVATE truncates the file, so the saved file holds exactly the records present
            // while the array was built.
            FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(new JSONObject().put("items", array).toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
