/*
 * Holds a list of AudioItem tracks and a current index, and steps through them either in list
 * order or in a lazily built shuffled order, with the repeat mode deciding what happens at either
 * end. Three nested helpers produce playlists: PlaylistBuilder from resource string arrays,
 * PlaylistExpander from the same kind of arrays while fetching each podcast entry's RSS feed
 * inside addTracks, and PlaylistLoader from a JSON file in app-private storage, which it can also
 * write. next and previous turn currentIndex into a play position with playPosition, move the
 * position, and map it back through trackAt.
 */
package com.dorlabex.kpop;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current track and the repeat and shuffle modes that pick the
 * next one.
 */
public class Playlist {

    /**
     * OFF stops at either end, ONE_TRACK repeats the current track only when it ends on its own,
     * ALL_TRACKS wraps around at both ends.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * SHUFFLE routes positions through the order array; SEQUENTIAL uses a position directly as the
     * track index.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum LoadMode { AUTOMATIC, MANUAL }

    /** MANUAL: the user asked for another track; AUTOMATIC: the current one ended. */
    public enum AddMode { MANUAL, AUTOMATIC }

    public String id = "";
    public String name = "";
    public String title = "";
    public String description = "";
    public String artist = "";
    public String coverImage = "";
    public String source = "";
    public String category = "";
    public String version = "";
    public String folder = "";
    public String ownerName = "";
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * PlaylistLoader does not save this, so a reloaded playlist starts at Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Kept as passed in, not copied; every index in this class points into this list.
     */
    private final List<AudioItem> items;
    /**
     * Either -1 for no current track or a valid index, since setCurrentIndex and next/previous
     * only store values checked against the list.
     */
    private volatile int currentIndex = -1;
    /** The shuffled play order: indexes into items. */
    private int[] order;

    /**
     * Package-private; the nested builders and the loader create playlists through it.
     */
    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * An out-of-range index gives null instead of throwing, which getUri, isPlayable and
     * getCurrentItem depend on when there is no current track.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return null != item ? item.uri : null;
    }

    public boolean isPlayable(int index) {
        AudioItem item = getItem(index);
        // An empty uri marks a track that cannot be played.
        return null != item && item.uri.length() > 0;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index) {
        // An index that does not fit, such as 5 in a three-track list, clears the current track to
        // -1 rather than throwing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares with AudioItem.areSame rather than equals; the first match wins.
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        // A null uri fails the loop condition at once and yields -1.
        for (int i = 0; null != uri && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Both are the same playlist, by id, whichever instance holds it. */
    public boolean matches(Playlist other) {
        // An empty id matches nothing, not even this same playlist.
        return null != other && id.length() > 0 && id.equals(other.id);
    }

    /** Both share one list of tracks. */
    public boolean isSameList(Playlist other) {
        // Reference comparison of the lists; the builders and the loader each give a playlist its
        // own new list.
        return null != other && other.items == items;
    }

    public boolean isSameAs(Object other) {
        // Plain identity, unlike matches (by id) and isSameList (by shared list).
        return this == other;
    }

    /** A new random play order, starting with the current track. */
    public synchronized void shuffle() {
        // Every index except the current one is shuffled, then the current one goes in front: with
        // four tracks and current 2, [0,1,3] might become [3,0,1], giving order [2,3,0,1], so the
        // current track sits at play position 0 and next continues from there.
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                indexes.add(i);
            }
        }
        // A fresh Random on each call, so repeated shuffles give different orders.
        Collections.shuffle(indexes, new Random());
        if (isValidIndex(currentIndex)) {
            // With no current track nothing is inserted and the order is all indexes shuffled.
            indexes.add(0, currentIndex);
        }
        order = new int[indexes.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
    }

    /** The index of the track at a position of the play order. */
    private synchronized int trackAt(int position) {
        // In sequential mode the order array is not consulted, even if it is stale.
        if (ShuffleMode.SHUFFLE != shuffleMode) {
            return position;
        }
        // Built lazily on first use in shuffle mode, and rebuilt whenever its length differs from
        // the list's.
        if (null == order || order.length != items.size()) {
            shuffle();
        }
        return order[position];
    }

    private int playPosition() {
        // Reverse lookup from track index to play position, one trackAt call per position; -1 when
        // currentIndex is -1.
        for (int position = 0; position < items.size(); position++) {
            if (trackAt(position) == currentIndex) {
                return position;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track of the play order and returns its index. At the end only
     * ALL_TRACKS wraps; otherwise -1 is returned and the current track stays. When a track ends
     * (AUTOMATIC), ONE_TRACK gives the same track again.
     */
    public int next(AddMode mode) {
        // An empty list has nothing to move to.
        if (items.isEmpty()) {
            return -1;
        }
        // Only an automatic advance repeats with ONE_TRACK; a manual next moves on as in OFF.
        if (AddMode.AUTOMATIC == mode && RepeatMode.ONE_TRACK == repeatMode && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // No current track gives position -1 + 1 = 0, so next starts at the head of the play
        // order.
        int position = playPosition() + 1;
        // With three tracks and the current one at position 2 this gives 3: OFF and ONE_TRACK
        // return -1 and leave currentIndex as it was, ALL_TRACKS wraps to position 0.
        if (position >= items.size()) {
            if (RepeatMode.ALL_TRACKS != repeatMode) {
                return -1;
            }
            position = 0;
        }
        // The position is mapped back to a track index, which becomes current.
        currentIndex = trackAt(position);
        return currentIndex;
    }

    /**
     * Moves to the previous track of the play order and returns its index. At the start only
     * ALL_TRACKS wraps; otherwise -1 is returned and the current track stays.
     */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        // Without a current track, previous lands on the head of the play order rather than its
        // last entry.
        int position = playPosition();
        if (position < 0) {
            position = 0;
        } else if (--position < 0) {
            if (RepeatMode.ALL_TRACKS != repeatMode) {
                return -1;
            }
            position = items.size() - 1;
        }
        currentIndex = trackAt(position);
        return currentIndex;
    }

    /** True when a track type of the arrays is a podcast, whose episodes are fetched. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Walks both arrays in step up to the shorter one; a podcast entry with an empty file does
        // not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if ("podcast".equals(types[i]) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    static String at(String[] values, int index) {
        // A null or short array reads as an empty string, so titles, descriptions and types may be
        // shorter than files.
        return null != values && index < values.length ? values[index] : "";
    }

    /** The track of an entry of the arrays, or null for a type that is not a single track. */
    static AudioItem track(String[] files, String[] titles, String[] descriptions, String[] types, int index) {
        // The type string selects the SourceType; when it maps to none, no track is made and the
        // file entry is not read here.
        AudioItem.SourceType sourceType = AudioItem.SourceType.fromTrackType(at(types, index));
        return null != sourceType ? new AudioItem(files[index], at(titles, index), at(descriptions, index), sourceType) : null;
    }

    /**
     * Builds a playlist from the track arrays; podcast entries are left to PlaylistExpander.
     */
    public static class PlaylistBuilder {
        public String id = "";
        public String name = "";
        public String folder = "";
        public String ownerName = "";
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<>();

        /**
         * The context is unused; each resource call takes its own context.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            // Loops over files, so the other arrays may be shorter; entries whose type gives no
            // track are skipped.
            for (int i = 0; i < files.length; i++) {
                AudioItem item = track(files, titles, descriptions, types, i);
                if (null != item) {
                    items.add(item);
                }
            }
            return this;
        }

        public Playlist build() {
            // The items are copied, so later withResources calls do not change playlists already
            // built.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.name = name;
            playlist.folder = folder;
            playlist.ownerName = ownerName;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Builds a playlist from the track arrays on a worker thread, adding each podcast entry's
     * episodes from its RSS feed.
     */
    public static class PlaylistExpander {
        /**
         * PENDING until addTracks starts, RUNNING while it works, DONE when it ends without
         * cancel; cancel sets CANCELLED.
         */
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        public String title = "";
        public String description = "";
        public String artist = "";
        public String coverImage = "";
        public String source = "";
        public String category = "";
        public String version = "";
        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile State state = State.PENDING;
        /**
         * The feed connection under way, volatile so cancel on another thread sees it and can
         * disconnect it.
         */
        private volatile HttpURLConnection connection;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public boolean isPending() {
            return State.PENDING == state;
        }

        public boolean isRunning() {
            return State.RUNNING == state;
        }

        public boolean isCancelled() {
            return State.CANCELLED == state;
        }

        /** Stops the expansion, and the feed fetch under way. */
        public void cancel() {
            state = State.CANCELLED;
            // Copying to a local keeps the null check and the disconnect on one value, since
            // addEpisodes clears the field when a fetch ends.
            HttpURLConnection current = connection;
            if (null != current) {
                current.disconnect();
            }
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Once cancelled, addTracks does nothing, so cancelling before the first call leaves
            // the list empty.
            if (isCancelled()) {
                return this;
            }
            state = State.RUNNING;
            // The cancel flag is checked per entry here and per XML event inside addEpisodes.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem item = track(files, titles, descriptions, types, i);
                if (null != item) {
                    items.add(item);
                } else if ("podcast".equals(at(types, i))) {
                    addEpisodes(files[i]);
                }
            }
            // A cancelled run stays CANCELLED; tracks gathered so far remain, and build still uses
            // them.
            if (!isCancelled()) {
                state = State.DONE;
            }
            return this;
        }

        /** Adds each feed item's enclosure as a url track; a feed that cannot be read adds none. */
        private void addEpisodes(String feedUrl) {
            // Episodes collect here and join items at the end, so a feed that fails partway adds
            // none of its episodes, while a cancel mid-feed, which just ends the loop without an
            // exception, still adds those already parsed.
            List<AudioItem> episodes = new ArrayList<>();
            try {
                HttpURLConnection http = (HttpURLConnection) new URL(feedUrl).openConnection();
                connection = http;
                http.setConnectTimeout(15000);
                http.setReadTimeout(15000);
                InputStream in = http.getInputStream();
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    // A null encoding lets the parser take it from the document itself.
                    parser.setInput(in, null);
                    String itemTitle = "";
                    String itemDescription = "";
                    String enclosure = null;
                    // inItem keeps channel-level title and description, outside any item, from
                    // being taken for an episode's.
                    boolean inItem = false;
                    for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                        String tag = parser.getName();
                        if (event == XmlPullParser.START_TAG) {
                            if ("item".equals(tag)) {
                                inItem = true;
                                // Fields are reset at each item start so one episode's values do
                                // not carry into the next.
                                itemTitle = "";
                                itemDescription = "";
                                enclosure = null;
                            } else if (inItem && "title".equals(tag)) {
                                // nextText reads the element's text and leaves the parser on its
                                // end tag, so the loop's next() moves past it.
                                itemTitle = parser.nextText();
                            } else if (inItem && "description".equals(tag)) {
                                itemDescription = parser.nextText();
                            } else if (inItem && "enclosure".equals(tag)) {
                                // Only the url attribute is read; with several enclosures in one
                                // item the last one wins.
                                enclosure = parser.getAttributeValue(null, "url");
                            }
                        } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                            inItem = false;
                            // Items without an enclosure URL, such as text-only posts, are
                            // dropped.
                            if (null != enclosure && enclosure.length() > 0) {
                                episodes.add(new AudioItem(enclosure, itemTitle.trim(), itemDescription.trim(), AudioItem.SourceType.URL));
                            }
                        }
                    }
                } finally {
                    // Runs on success, failure and cancel, and clears the field so a later cancel
                    // finds no connection to close.
                    in.close();
                    http.disconnect();
                    connection = null;
                }
            } catch (IOException | XmlPullParserException e) {
                // The error is printed and swallowed, so addTracks goes on with the next entry.
                e.printStackTrace();
                return;
            }
            items.addAll(episodes);
        }

        public Playlist build() {
            // Modes, folder and ownerName stay at Playlist defaults here, unlike in
            // PlaylistBuilder.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.name = name;
            playlist.title = title;
            playlist.description = description;
            playlist.artist = artist;
            playlist.coverImage = coverImage;
            playlist.source = source;
            playlist.category = category;
            playlist.version = version;
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files, with the time it was written.
     */
    public static class PlaylistLoader {
        public enum LoadState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile: another thread can cancel a read by setting CANCELLED, which the
         * read loop checks after each buffer.
         */
        public volatile LoadState state = LoadState.IDLE;
        /**
         * Milliseconds since the epoch, taken from the file on read and from the clock on write.
         */
        public long timestamp;
        private Playlist playlist;
        /**
         * The parsed file held between read and createPlaylist; null until a read parses and after
         * a parse fails.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isReading() {
            return LoadState.READING == state;
        }

        public boolean isWriting() {
            return LoadState.WRITING == state;
        }

        public boolean isCancelled() {
            return LoadState.CANCELLED == state;
        }

        /** The file was read but could not be understood. */
        public boolean isFailed() {
            return LoadState.FAILED == state;
        }

        public void read(Context context, String filename) throws IOException {
            // An IOException from opening or reading the file propagates and leaves the state at
            // READING.
            state = LoadState.READING;
            FileInputStream in = context.openFileInput(filename);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                // Stops at end of stream or on cancel; a cancelled read returns with nothing
                // parsed and the state left at CANCELLED.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            if (isCancelled()) {
                return;
            }
            try {
                // Decoded as UTF-8 to match write; a missing or non-numeric timestamp also ends in
                // FAILED.
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                state = LoadState.DONE;
            } catch (JSONException e) {
                json = null;
                state = LoadState.FAILED;
            }
        }

        /** The playlist of the file last read, or null when none was read. */
        public Playlist createPlaylist(Context context) {
            // No successfully parsed file means no playlist.
            if (null == json) {
                return null;
            }
            try {
                List<AudioItem> items = new ArrayList<>();
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    // uri and sourceType are required; an item lacking either, or naming a
                    // sourceType outside the enum, fails the whole playlist through the catch
                    // below.
                    AudioItem item = new AudioItem(o.getString("uri"), o.optString("title"), o.optString("description"),
                            AudioItem.SourceType.valueOf(o.getString("sourceType")));
                    item.artist = o.optString("artist");
                    item.album = o.optString("album");
                    item.year = o.optString("year");
                    items.add(item);
                }
                Playlist result = new Playlist(items);
                result.id = json.optString("id");
                result.name = json.optString("name");
                result.title = json.optString("title");
                result.description = json.optString("description");
                result.artist = json.optString("artist");
                result.coverImage = json.optString("coverImage");
                result.source = json.optString("source");
                result.category = json.optString("category");
                result.version = json.optString("version");
                result.folder = json.optString("folder");
                result.ownerName = json.optString("ownerName");
                // A missing mode takes the default; an unknown name makes valueOf throw
                // IllegalArgumentException, which also fails the load.
                result.loadMode = LoadMode.valueOf(json.optString("loadMode", LoadMode.AUTOMATIC.name()));
                result.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
                result.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
                // A stored index that no longer fits the list, or the default -1, becomes -1.
                result.setCurrentIndex(json.optInt("currentIndex", -1));
                // Kept so that a following write saves this playlist.
                playlist = result;
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                // Marks FAILED and returns null; json stays set, so calling again repeats the same
                // parse.
                state = LoadState.FAILED;
                return null;
            }
        }

        public void write(Context context, String filename) throws IOException {
            // Needs a playlist, from the constructor or an earlier createPlaylist; with none, the
            // first field read throws NullPointerException.
            state = LoadState.WRITING;
            try {
                JSONObject o = new JSONObject();
                // The write time goes into both the file and this field, and read later restores
                // it from the file.
                timestamp = System.currentTimeMillis();
                o.put("timestamp", timestamp);
                o.put("id", playlist.id);
                o.put("name", playlist.name);
                o.put("title", playlist.title);
                o.put("description", playlist.description);
                o.put("artist", playlist.artist);
                o.put("coverImage", playlist.coverImage);
                o.put("source", playlist.source);
                o.put("category", playlist.category);
                o.put("version", playlist.version);
                o.put("folder", playlist.folder);
                o.put("ownerName", playlist.ownerName);
                o.put("loadMode", playlist.loadMode.name());
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("shuffleMode", playlist.shuffleMode.name());
                // Saved as is, -1 when there is no current track; createPlaylist checks it again
                // on load.
                o.put("currentIndex", playlist.getCurrentIndex());
                JSONArray array = new JSONArray();
                for (int i = 0; i < playlist.size(); i++) {
                    AudioItem item = playlist.getItem(i);
                    JSONObject t = new JSONObject();
                    t.put("uri", item.uri);
                    t.put("title", item.title);
                    t.put("description", item.description);
                    t.put("artist", item.artist);
                    t.put("album", item.album);
                    t.put("year", item.year);
                    // Stored as the enum name, which createPlaylist turns back with valueOf.
                    t.put("sourceType", item.sourceType.name());
                    array.put(t);
                }
                o.put("items", array);
                // MODE_PRIVATE replaces any existing file of that name in the app's private
                // storage.
                FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(o.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // DONE only after the stream has closed without error; an IOException from opening
                // or writing propagates and leaves the state at WRITING.
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                // JSON errors are wrapped so callers deal with a single IOException type.
                throw new IOException(e);
            }
        }
    }
}
