/*
 * Collects a track's title, artist, album, year and genres from a MediaMetadataRetriever into an
 * AudioInfo, and releases the retriever whether or not reading succeeds. DoneHandler is the
 * callback type that receives such an AudioInfo.
 */
package com.dorlabex.kpop;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads a track's information in the background and hands it to the screen.
 */
public abstract class InfoLoadTask<P, R> extends AsyncTask<P, Void, R> {

    public interface DoneHandler {
        void done(AudioInfo info);
    }

    /** The tags the retriever found; null when the source cannot be read. */
    static AudioInfo readTags(MediaMetadataRetriever retriever) {
        try {
            AudioInfo info = new AudioInfo();
            info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            // The genre tag is split on commas, semicolons and slashes, so "Rock, ,Pop/Dance"
            // gives Rock, Pop and Dance; blank pieces are dropped.
            for (String genre : tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE).split("[,;/]")) {
                if (genre.trim().length() > 0) {
                    info.genres.add(genre.trim());
                }
            }
            return info;
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Release sits in finally so the retriever is freed on both the success and the
                // null path.
                retriever.release();
            } catch (IOException | RuntimeException e) {
                // nothing more to free
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // A missing tag becomes an empty string, which keeps the genre split from failing on null.
        return null != value ? value.trim() : "";
    }
}
