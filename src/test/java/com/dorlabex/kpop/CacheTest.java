/*
 * Tests offline copies from the Audio535481 screen by building a row's context menu and picking
 * items by their group ids. Each action then runs through AudioCacheService, and the tests check
 * the STATUS_CHANGE broadcasts, the copy on disk and the cache item's state. open() makes a new
 * Host and screen, so calling it a second time stands for a restarted process. setUp serves the
 * local media before each test and gives every track a 30 s duration.
 */
package com.dorlabex.kpop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Offline copies from the screen's row menu.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * Group ids of the row menu items, which the tests look for in the menu.
     */
    private static final int DOWNLOAD_AND_PLAY = 11;
    private static final int DOWNLOAD = 12;
    private static final int CANCEL_DOWNLOAD = 13;
    private static final int DELETE_FILE = 19;
    private static final String SINGLE = "http://localhost:8000/single.mp3";

    private Host host;
    private ActivityController<Audio535481> controller;
    private Audio535481 activity;
    private Recorder status;

    @Before
    public void setUp() throws Exception {
        Media.serve();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
    }

    private void open() {
        host = new Host();
        // Recorded from open() on, so a second open() starts a fresh list of states.
        status = new Recorder(host.app, "com.dorlabex.kpop.AudioCache.broadcast.STATUS_CHANGE");
        controller = ScreenTest.open(host);
        activity = controller.get();
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    /**
     * Settles after the pick so the service's work and broadcasts are done before assertions.
     */
    private void pick(int position, int group) {
        ScreenTest.pickRowMenuItem(activity, position, group);
        host.settle();
    }

    private List<Integer> groups(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(position).createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            groups.add(item.getGroupId());
        }
        return groups;
    }

    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : status.intents) {
            states.add(intent.getStringExtra("com.dorlabex.kpop.extra.STATUS"));
        }
        return states;
    }

    @Test
    public void aDownloadIsStoredSavedAndKnownAfterARestart() throws Exception {
        // A cache file of an older version knows a copy of the first episode.
        File episode = new File(new AudioCacheMap(null).getDirectory(), "episode1.mp3");
        episode.getParentFile().mkdirs();
        episode.createNewFile();
        AudioCacheMap older = new AudioCacheMap(null);
        older.setPath(SINGLE + "?episode=1", episode.getPath());
        older.setDownloaded(SINGLE + "?episode=1", true);
        older.save(RuntimeEnvironment.getApplication(), "Audio535481_cache.dat");
        open();

        pick(2, DOWNLOAD);
        // A download passes through these three statuses, in this order.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states());
        String path = cache().getFilePath(SINGLE);
        assertTrue(path.startsWith(new AudioCacheMap(null).getDirectory()));
        assertTrue(new File(path).isFile());
        assertTrue(new File(host.app.getFilesDir(), "audio_cache.dat").isFile());
        // After the download, the cache is in audio_cache.dat, and the older screen-named file no
        // longer exists.
        assertFalse(new File(host.app.getFilesDir(), "Audio535481_cache.dat").exists());

        // The process starts again.
        controller.pause().stop().destroy();
        host.settle();
        open();
        assertTrue(cache().isCached(SINGLE));
        // The episode known only from the older file is still cached after the restart.
        assertTrue(cache().isCached(SINGLE + "?episode=1"));
        // A cached row offers DELETE_FILE in its menu.
        assertTrue(groups(2).contains(DELETE_FILE));
    }

    @Test
    public void downloadAndPlayPlaysTheCopy() {
        open();
        pick(2, DOWNLOAD_AND_PLAY);
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals("Single", player.getTrackTitle());
        // The player plays the downloaded copy rather than streaming the URL.
        assertFalse(player.isStreaming());
    }

    @Test
    public void downloadAndPlayLoadsTheListWhenThePlayerHoldsAnother() {
        open();
        Playlist.PlaylistBuilder other = new Playlist.PlaylistBuilder(activity);
        other.id = "other";
        other.ownerName = "Other";
        AudioService player = host.service(AudioService.class);
        player.setPlaylist(other.build());
        pick(2, DOWNLOAD_AND_PLAY);
        // The player drops the other list for the screen's playlist before playing the track.
        assertEquals("Audio535481/playlist_976325_832006_535481", player.getCurrentPlaylist().id);
        assertEquals("Single", player.getTrackTitle());
        assertTrue(player.isPlaying());
    }

    @Test
    public void cancelDownloadStopsItAndMarksItCancelled() throws Exception {
        open();
        // Picked without settling, so the download can be held back before it runs.
        ScreenTest.pickRowMenuItem(activity, 2, DOWNLOAD);
        // The media server holds its answer, so the download is still running when the cancel is
        // picked.
        Media.hold();
        host.deliver(shadowOf(host.app).getNextStartedService());
        Media.releaseAfterArrival(300);
        host.settle();
        // The download has started but not finished.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING"), states());
        pick(2, CANCEL_DOWNLOAD);
        assertEquals(CacheItem.CacheState.CANCELLED, cache().getCacheItem(SINGLE).state);
        // The partly written copy is removed.
        assertFalse(new File(cache().getFilePath(SINGLE)).exists());
        assertFalse(cache().isCached(SINGLE));
    }

    @Test
    public void deleteFileRemovesTheCopyAndItsMark() {
        open();
        pick(2, DOWNLOAD);
        String path = cache().getFilePath(SINGLE);
        pick(2, DELETE_FILE);
        assertFalse(new File(path).exists());
        assertFalse(cache().isCached(SINGLE));
        // A deleted copy returns the item to READY, and its menu offers DOWNLOAD again.
        assertEquals(CacheItem.CacheState.READY, cache().getCacheItem(SINGLE).state);
        assertTrue(groups(2).contains(DOWNLOAD));
    }

    @Test
    public void aFailingUrlIsMarkedError() {
        open();
        // Media.down makes the download fail, so the item ends in ERROR.
        Media.down = true;
        pick(2, DOWNLOAD);
        assertEquals(CacheItem.CacheState.ERROR, cache().getCacheItem(SINGLE).state);
    }

    @Test
    public void liveAndAssetTracksOfferNoCopies() {
        open();
        // The rows at 0 and 3 are the live and asset tracks named in the test's title; neither
        // gets any copy item, while row 2 does.
        for (int position : new int[]{0, 3}) {
            List<Integer> groups = groups(position);
            assertFalse(groups.contains(DOWNLOAD) || groups.contains(DOWNLOAD_AND_PLAY)
                    || groups.contains(CANCEL_DOWNLOAD) || groups.contains(DELETE_FILE));
        }
        assertTrue(groups(2).containsAll(Arrays.asList(DOWNLOAD, DOWNLOAD_AND_PLAY)));
    }
}
