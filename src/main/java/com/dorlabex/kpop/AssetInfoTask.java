/*
 * Reads an audio asset's tags away from the caller: doInBackground points a MediaMetadataRetriever
 * at the asset's part of its file and passes it to readTags. onPostExecute then hands the result
 * to the handler given at construction; that result is null when the source is rejected or an
 * IOException occurs.
 */
package com.dorlabex.kpop;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file.
 */
public class AssetInfoTask extends InfoLoadTask<AssetFileDescriptor, AudioInfo> {

    private final DoneHandler doneHandler;

    public AssetInfoTask(DoneHandler doneHandler) {
        this.doneHandler = doneHandler;
    }

    @Override
    protected AudioInfo doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is used; any others passed in are ignored.
        AssetFileDescriptor fd = files[0];
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // An asset descriptor covers a region of a larger file, so the start offset and
                // length limit the read to this asset's bytes.
                retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } catch (RuntimeException e) {
                // A source the retriever rejects gives null, the same result as an I/O failure.
                retriever.release();
                return null;
            }
            return readTags(retriever);
        } catch (IOException e) {
            return null;
        } finally {
            // The descriptor is closed on every path, including both null returns.
            try {
                fd.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    @Override
    protected void onPostExecute(AudioInfo info) {
        doneHandler.done(info);
    }
}
