package com.dorlabex.kpop;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's Shoutcast statistics from the 7.html page on the stream's host and port.
 * A page that cannot be fetched fails with code -1, one whose body cannot be parsed with -3; the
 * screen then still gets the empty statistics.
 */
public class StreamInfoTask extends InfoLoadTask<String, StreamMetadata> {

    public interface DoneHandler {
        void done(StreamMetadata meta);
    }

    public interface PlaylistCallback {
        void onMetadata(StreamMetadata meta);

        void onFailure(String url, int code);
    }

    private final DoneHandler doneHandler;
    private PlaylistCallback callback;
    private String url;
    private int failureCode;

    public StreamInfoTask(DoneHandler doneHandler) {
        this.doneHandler = doneHandler;
    }

    /** Also tells the callback of the outcome: its failures, or the statistics when there is no DoneHandler. */
    public StreamInfoTask setPlaylistCallback(PlaylistCallback callback) {
        this.callback = callback;
        return this;
    }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            URL stream = new URL(url);
            URL statistics = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statistics.openConnection();
            // Shoutcast serves the page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Both connecting and reading give up after 10 seconds.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // A cancel stops reading early and keeps only what has arrived.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
                in.close();
                page = bytes.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // -1 also covers a malformed URL and an HTTP error status, as both surface as
            // IOException.
            failureCode = -1;
            return null;
        }
        try {
            return StreamMetadata.parse(page);
        } catch (NumberFormatException e) {
            // parse reports both too few fields and non-numeric fields as NumberFormatException.
            failureCode = -3;
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata meta) {
        // On failure the callback gets the url and code, and the DoneHandler still gets the empty
        // statistics, never null.
        if (null == meta) {
            if (null != callback) {
                callback.onFailure(url, failureCode);
            }
            meta = StreamMetadata.empty();
        } else if (null == doneHandler && null != callback) {
            callback.onMetadata(meta);
        }
        if (null != doneHandler) {
            doneHandler.done(meta);
        }
    }
}
