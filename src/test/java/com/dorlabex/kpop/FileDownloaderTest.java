/*
 * Drives the downloader service through the start and cancel intents it accepts, and checks both
 * the broadcasts a Recorder collects for its five actions and the files left in an app-private
 * folder. Each test starts the loopback Media server and builds a new Host before the Recorder.
 * Host.start delivers intents and runs the service's worker to the end, so results can be asserted
 * on the next line. The cancel cases instead use Media.hold with Host.deliver, which keeps a
 * request waiting at the server so that a download is still under way when the cancel arrives.
 */
package com.dorlabex.kpop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * FileDownloader, through its own intents, against the test's server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    /**
     * Media serves this from stubs/media on port 8000 with the type audio/mpeg.
     */
    private static final String SINGLE = "http://localhost:8000/single.mp3";

    private Host host;
    private Recorder recorder;
    private File dir;

    @Before
    public void setUp() throws Exception {
        // Only the first call starts the server; later calls just clear its down flag.
        Media.serve();
        // The Host constructor resets the process-wide LocalBroadcastManager and AudioCacheService
        // registries, so it comes before anything registers.
        host = new Host();
        recorder = new Recorder(host.app, FileDownloader.BROADCAST_DOWNLOADING, FileDownloader.BROADCAST_PROGRESS,
                FileDownloader.BROADCAST_DOWNLOADED, FileDownloader.BROADCAST_ERROR, FileDownloader.BROADCAST_CANCELLED);
        dir = host.app.getDir("downloads", 0);
    }

    /**
     * The timestamp 2000 is what the cancel intents are measured against, and text/html is the
     * only refused type.
     */
    private Intent download(String uri, String toPath) {
        Intent intent = new Intent(host.app, FileDownloader.class);
        intent.putExtra(FileDownloader.EXTRA_FROM_URI, uri);
        intent.putExtra(FileDownloader.EXTRA_TO_PATH, toPath);
        intent.putExtra(FileDownloader.EXTRA_TIMESTAMP, 2000L);
        intent.putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Collections.singletonList("text/html")));
        return intent;
    }

    /**
     * A cancel names the same URI and carries its own timestamp, which decides whether the running
     * download stops.
     */
    private Intent cancel(long timestamp) {
        return new Intent(FileDownloader.ACTION_CANCEL, null, host.app, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, SINGLE).putExtra(FileDownloader.EXTRA_TIMESTAMP, timestamp);
    }

    @Test
    public void aDownloadIsReportedAndLandsOnDisk() throws Exception {
        File file = new File(dir, "copy.mp3");
        host.start(download(SINGLE, file.getPath()));
        // A file this small is expected to give exactly one PROGRESS broadcast.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), recorder.actions());
        assertEquals(file.getAbsolutePath(), recorder.last().getStringExtra(FileDownloader.EXTRA_TO_PATH));
        // The relative path is the same folder Media reads from, so the bytes must match exactly.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/media/single.mp3")), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void aFolderTakesTheNameFromTheUrlAndAnExistingFileIsKeptWithoutOverwrite() throws Exception {
        // Given a folder as the target, the service names the file from the URL's last segment.
        host.start(download(SINGLE, dir.getPath()));
        assertTrue(new File(dir, "single.mp3").isFile());

        File kept = new File(dir, "kept.mp3");
        Files.write(kept.toPath(), "mine".getBytes(StandardCharsets.UTF_8));
        // The list is cleared so that the next assertion sees only the second run's broadcasts.
        recorder.intents.clear();
        host.start(download(SINGLE, kept.getPath()).putExtra(FileDownloader.EXTRA_OVERWRITE, false));
        // With overwrite off and the file already present, only DOWNLOADED is sent, with no
        // DOWNLOADING or PROGRESS.
        assertEquals(Collections.singletonList("DOWNLOADED"), recorder.actions());
        assertEquals("mine", new String(Files.readAllBytes(kept.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void refusedTypesMissingFilesAndMissingUrisAreErrors() {
        // Media labels .html as text/html, which is on the refused list, so the second broadcast
        // is ERROR.
        host.start(download("http://localhost:8000/7.html", new File(dir, "page").getPath()));
        assertEquals("ERROR", recorder.actions().get(1));
        assertTrue(recorder.last().getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("text/html"));

        // Media answers 404 for a path that is not a regular file.
        host.start(download("http://localhost:8000/missing.mp3", new File(dir, "missing").getPath()));
        assertTrue(recorder.last().getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("404"));

        recorder.intents.clear();
        // A null URI is rejected before any DOWNLOADING broadcast.
        host.start(download(null, dir.getPath()));
        assertEquals(Collections.singletonList("ERROR"), recorder.actions());
        assertEquals("Invalid parameters", recorder.last().getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void aCancelStopsTheRunningDownloadUnlessItIsOlder() throws Exception {
        File file = new File(dir, "cancelled.mp3");
        // The next request now waits at the server, holding the download in progress.
        Media.hold();
        host.deliver(download(SINGLE, file.getPath()));
        // This blocks until the request has arrived, then frees it 300 ms later on another thread,
        // which leaves room for the cancel.
        Media.releaseAfterArrival(300);
        // 3000 is later than the download's 2000, so the download stops, and its partial file must
        // not remain.
        host.start(cancel(3000L));
        assertEquals(Arrays.asList("DOWNLOADING", "CANCELLED", "CANCELLED"), recorder.actions());
        assertFalse(file.exists());

        recorder.intents.clear();
        Media.hold();
        host.deliver(download(SINGLE, file.getPath()));
        Media.releaseAfterArrival(300);
        // 1500 is earlier than 2000, so this cancel is ignored, and running the next download lets
        // the held one finish first.
        host.deliver(cancel(1500L));
        host.start(download(SINGLE, new File(dir, "next.mp3").getPath()));
        // Only the first download's three broadcasts are checked, and its file must exist.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), recorder.actions().subList(0, 3));
        assertTrue(file.exists());

        // A cancel without extras cancels whatever runs.
        host.start(new Intent(FileDownloader.ACTION_CANCEL, null, host.app, FileDownloader.class));
        // The last broadcast is checked by its full action name.
        assertEquals(FileDownloader.BROADCAST_CANCELLED, recorder.last().getAction());
    }
}
