package com.dorlabex.kpop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file over HTTP, reporting progress to a listener that may cancel.
 */
final class HttpDownloader {

    interface DownloadListener {
        void setTotalBytes(long totalBytes);

        /** Bytes between two progress reports. */
        int getUpdateThreshold();

        /** Returns true to cancel the download. */
        boolean onProgress(long progressBytes);
    }

    /**
     * Refuses, with an IOException that says why, a response that is not 2xx or whose content
     * type is one of the unacceptable ones. A cancelled download leaves no file behind.
     */
    static void download(String fromUri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (null != acceptHeader) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage() + " for " + fromUri);
            }
            String contentType = connection.getContentType();
            if (null != contentType && null != unacceptableMimeTypes) {
                // Parameters are dropped and case folded before the lookup: "Audio/MPEG;
                // charset=x" becomes "audio/mpeg".
                String mimeType = contentType.split(";")[0].trim().toLowerCase();
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);
                }
            }
            // getContentLength gives -1 when the size is unknown; it is clamped so listeners see
            // 0, never a negative total.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            int threshold = listener.getUpdateThreshold();
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[16384];
                long progress = 0;
                long reported = 0;
                // Cancellation is checked before each read, so no further buffer is written once
                // the listener asks to stop.
                for (int n; !cancelled && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    progress += n;
                    // Reports at most once per threshold bytes: with full 16384-byte reads and a
                    // threshold of 65536, every fourth read reports.
                    if (progress - reported >= threshold) {
                        reported = progress;
                        cancelled = listener.onProgress(progress);
                    }
                }
                // A final report carries the exact total, which the threshold steps may have
                // passed over; the listener can still cancel here.
                if (!cancelled) {
                    cancelled = listener.onProgress(progress);
                }
            } finally {
                out.close();
                in.close();
            }
            // Both streams are already closed when the cancelled file is deleted.
            if (cancelled) {
                file.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
