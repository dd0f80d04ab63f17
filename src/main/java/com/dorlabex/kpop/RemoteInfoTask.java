/*
 * Opens a remote URL with the platform's metadata retriever on the task's background thread and
 * passes it to the inherited readTags. The result, null when the source can't be opened, reaches
 * the DoneHandler on the UI thread.
 */
package com.dorlabex.kpop;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file.
 */
public class RemoteInfoTask extends InfoLoadTask<String, AudioInfo> {

    private final DoneHandler doneHandler;

    public RemoteInfoTask(DoneHandler doneHandler) {
        this.doneHandler = doneHandler;
    }

    @Override
    protected AudioInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The form of setDataSource that takes a headers map is used for network URLs; an
            // empty map sends no extra headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
        } catch (RuntimeException e) {
            try {
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
                // nothing more to free
            }
            // The handler then gets done(null).
            return null;
        }
        return readTags(retriever);
    }

    @Override
    protected void onPostExecute(AudioInfo info) {
        doneHandler.done(info);
    }
}
