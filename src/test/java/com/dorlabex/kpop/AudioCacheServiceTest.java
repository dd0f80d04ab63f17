/*
 * Drives AudioCacheService, AudioCacheUpdater and AudioCacheLoader only through explicit intents
 * whose action names are built from string prefixes. Each test checks the broadcasts a Recorder
 * collected, the files left on disk and the cache state the service reports. setUp creates a fresh
 * Host and service before each test, and the tests download from localhost:8000 after
 * Media.serve().
 */
package com.dorlabex.kpop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

/**
 * AudioCacheService's and AudioCacheLoader's own intents.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Actions and broadcasts add "action." or "broadcast." to this, e.g. PREFIX +
     * "broadcast.LOADED".
     */
    private static final String PREFIX = "com.dorlabex.kpop.AudioCache.";
    private static final String EXTRA_FILENAME = "com.dorlabex.kpop.extra.FILENAME";
    private static final String SINGLE = "http://localhost:8000/single.mp3";

    private Host host;
    private AudioCacheService service;
    private Recorder recorder;

    @Before
    public void setUp() throws Exception {
        Media.serve();
        host = new Host();
        service = host.service(AudioCacheService.class);
        // Listens for the service's five result broadcasts; the tests compare actions() against
        // the suffixes such as "LOADED".
        recorder = new Recorder(host.app, PREFIX + "broadcast.SAVED", PREFIX + "broadcast.LOADED",
                PREFIX + "broadcast.DOWNLOADED", PREFIX + "broadcast.DELETED", PREFIX + "broadcast.ERROR");
    }

    private Intent intent(String action) {
        // Names the service class, so the intent reaches AudioCacheService whatever other
        // components listen for the action.
        return new Intent(PREFIX + "action." + action, null, host.app, AudioCacheService.class);
    }

    private void download() {
        host.start(intent("DOWNLOAD").putExtra("com.dorlabex.kpop.extra.FROM_URI", SINGLE)).settle();
    }

    @Test
    public void saveCacheWritesTheMap() throws Exception {
        download();
        host.start(intent("SAVE_CACHE").putExtra(EXTRA_FILENAME, "saved.dat")).settle();
        // The SAVED broadcast carries the file name it wrote.
        assertEquals("saved.dat", recorder.last().getStringExtra(EXTRA_FILENAME));
        // A separate map reads the file back, showing the download was written to disk and not
        // only held in memory.
        AudioCacheMap read = new AudioCacheMap(null);
        read.load(host.app, "saved.dat", new CancelSignal());
        assertTrue(read.isCached(SINGLE));
    }

    @Test
    public void loadCacheReadsTheFileInUse() throws Exception {
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setPath(SINGLE, "/copy.mp3");
        saved.setDownloaded(SINGLE, true);
        saved.save(host.app, "in_use.dat");
        service.changeCache("in_use.dat");
        host.settle();
        // Drops the broadcasts from changeCache, so only LOAD_CACHE's outcomes are counted.
        recorder.intents.clear();
        host.start(intent("LOAD_CACHE")).settle();
        assertEquals(Collections.singletonList("LOADED"), recorder.actions());
        assertTrue(service.isCached(SINGLE));

        // Another file loads as often as asked, and the file in use stays.
        saved.save(host.app, "other.dat");
        host.start(intent("LOAD_CACHE").putExtra(EXTRA_FILENAME, "other.dat")).settle();
        host.start(intent("LOAD_CACHE").putExtra(EXTRA_FILENAME, "other.dat")).settle();
        // Three LOADED: one from the file in use, then one for each load of other.dat, which is
        // not skipped when repeated.
        assertEquals(Arrays.asList("LOADED", "LOADED", "LOADED"), recorder.actions());
        assertTrue(service.isCached(SINGLE));
    }

    @Test
    public void downloadAndDeleteACopy() {
        download();
        assertEquals("DOWNLOADED", recorder.actions().get(0));
        // The DOWNLOADED broadcast names where the copy was written.
        String path = recorder.intents.get(0).getStringExtra("com.dorlabex.kpop.extra.TO_PATH");
        assertTrue(new File(path).isFile());
        assertTrue(service.isCached(SINGLE));
        // A copy already kept starts no download and ends the foreground again.
        download();
        // The second request finds the copy already cached, and the service still leaves the
        // foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        host.start(intent("DELETE").putExtra("com.dorlabex.kpop.extra.FROM_URI", SINGLE)).settle();
        // Strips PREFIX and "broadcast." to compare only the suffix.
        assertEquals("DELETED", recorder.last().getAction().substring(PREFIX.length() + "broadcast.".length()));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(SINGLE));
    }

    @Test
    public void aDownloadFailingAfterTheCacheChangedEndsTheForeground() {
        String missing = "http://localhost:8000/missing.mp3";
        service.changeCache("first.dat");
        host.settle();
        // Not settled, so the download is still pending when the cache file changes under it.
        host.start(intent("DOWNLOAD").putExtra("com.dorlabex.kpop.extra.FROM_URI", missing));
        service.changeCache("second.dat");
        host.settle();
        assertFalse(service.isDownloading(missing));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void theUpdaterRecordsADownloadInAnotherCacheFile() throws Exception {
        String updater = "com.dorlabex.kpop.AudioCacheUpdater.";
        Recorder saved = new Recorder(host.app, updater + "broadcast.SAVED", updater + "broadcast.ERROR");
        new AudioCacheMap(null).save(host.app, "other.dat");
        host.start(new Intent(updater + "action.SET_DOWNLOADED", null, host.app, AudioCacheUpdater.class)
                .putExtra("com.dorlabex.kpop.extra.AUDIO_CACHE_FILENAME", "other.dat")
                .putExtra("com.dorlabex.kpop.extra.KEY", SINGLE)
                .putExtra("com.dorlabex.kpop.extra.PATH", "/copy.mp3"));
        // Only one broadcast, and it is SAVED.
        assertEquals(Collections.singletonList("SAVED"), saved.actions());
        assertEquals(SINGLE, saved.last().getStringExtra("com.dorlabex.kpop.extra.KEY"));
        AudioCacheMap read = new AudioCacheMap(null);
        read.load(host.app, "other.dat", new CancelSignal());
        assertTrue(read.isCached(SINGLE));
        assertEquals("/copy.mp3", read.getFilePath(SINGLE));

        // An intent without the file name, key and path extras gives the second broadcast, ERROR.
        host.start(new Intent(updater + "action.SET_DOWNLOADED", null, host.app, AudioCacheUpdater.class));
        assertEquals("ERROR", saved.actions().get(1));
    }

    @Test
    public void theLoaderReportsEachOutcome() throws Exception {
        String loader = "com.dorlabex.kpop.AudioCacheLoader.";
        Recorder outcomes = new Recorder(host.app, loader + "broadcast.LOADED", loader + "broadcast.FILE_NOT_FOUND",
                loader + "broadcast.CANCELLED", loader + "broadcast.ERROR");
        new AudioCacheMap(null).save(host.app, "good.dat");
        // A lone "{" is not a complete document, so loading bad.dat fails.
        Files.write(new File(host.app.getFilesDir(), "bad.dat").toPath(), "{".getBytes(StandardCharsets.UTF_8));
        for (String filename : new String[]{"good.dat", "missing.dat", "bad.dat"}) {
            host.start(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA_FILENAME, filename));
        }
        // A load with no file name at all is the fourth outcome, ERROR.
        host.start(new Intent(host.app, AudioCacheLoader.class));

        // A load still reading its file when the cancel comes.
        File pipe = new File(host.app.getFilesDir(), "slow.dat");
        // A named pipe blocks the loader's open until a writer appears, so the load is still
        // reading when the cancel arrives. The exit code 0 shows mkfifo worked on the machine
        // running the test.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        host.deliver(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA_FILENAME, "slow.dat"));
        // The writer opens the pipe 300 ms later and sends a lone "{". That unblocks the reader
        // after the cancel was sent, and the outcome is CANCELLED, not the ERROR this content gave
        // bad.dat.
        new Thread(() -> {
            try {
                Thread.sleep(300);
                try (FileOutputStream out = new FileOutputStream(pipe)) {
                    out.write('{');
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }).start();
        host.start(new Intent(loader + "action.CANCEL", null, host.app, AudioCacheLoader.class));
        // Outcomes come in request order: good, missing, bad, no name, then the cancelled pipe.
        assertEquals(Arrays.asList("LOADED", "FILE_NOT_FOUND", "ERROR", "ERROR", "CANCELLED"), outcomes.actions());
    }
}
