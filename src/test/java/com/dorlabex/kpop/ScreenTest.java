/*
 * Exercises the main screen of Audio535481 under Robolectric: the first start, reloading and
 * rebuilding the saved playlist, the refresh spinner, sharing, and the go-to toast. Its static
 * helpers (open, rows, text, pickRowMenuItem, sharedText) are also used by the ringtone and
 * track-info tests. A Recorder made with PREFIX catches the playlist broadcasts, so their short
 * names can be compared in order.
 */
package com.dorlabex.kpop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    /**
     * Rows in screen order. Other tests choose a track by its index in this list.
     */
    static final List<String> ALL_ROWS = Arrays.asList("Tone A", "Tone E", "Single", "K-pop Radio", "Episode 1", "Episode 2");
    /**
     * Recorder.actions() strips everything up to the last dot of this prefix, leaving names such
     * as "PLAYLIST_SAVED".
     */
    private static final String PREFIX = "com.dorlabex.kpop.Audio535481.PlaylistManager.broadcast.";

    private Host host;
    private Recorder manager;
    private File playlistFile;

    @Before
    public void setUp() throws Exception {
        Media.serve();
        // Every MediaPlayer source is reported as a 30000 ms track, so playback and next-track
        // clicks work without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        host = new Host();
        manager = new Recorder(host.app, PREFIX + "PLAYLIST_LOADED", PREFIX + "PLAYLIST_NOT_LOADED",
                PREFIX + "PLAYLIST_EXPANDED", PREFIX + "PLAYLIST_SAVED", PREFIX + "ERROR");
        // The saved playlist file that the tests check for, read back and rewrite.
        playlistFile = new File(host.app.getFilesDir(), "Audio535481_playlist.json");
    }

    /**
     * setup() runs the activity through create, start, resume and visible. settle then lets
     * background loading finish before any rows are read.
     */
    static ActivityController<Audio535481> open(Host host) {
        ActivityController<Audio535481> controller = Robolectric.buildActivity(Audio535481.class).setup();
        host.settle();
        return controller;
    }

    static List<String> rows(Audio535481 activity) {
        // Titles come from the children of the recycler's first child, so only rows that have been
        // laid out there are counted.
        ViewGroup rows = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    static String text(Audio535481 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the row's menu as a long press does and picks the item of the group. */
    static void pickRowMenuItem(Audio535481 activity, int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        ((ViewGroup) list.getChildAt(0)).getChildAt(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                activity.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("No item of group " + group + " in the row's menu");
    }

    static String sharedText(Audio535481 activity) {
        // Takes the next started activity from the queue, so each call checks a different share.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void firstStartShowsTheControlsAndTheRowsAndSavesThePlaylist() {
        Audio535481 activity = open(host).get();
        assertEquals("K-pop Player", activity.getTitle().toString());
        assertEquals("No track", text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals("0:00", text(activity, R.id.time_total));
        assertEquals(ALL_ROWS, rows(activity));
        // With no saved file, the first start reports NOT_LOADED, then builds the playlist
        // (EXPANDED) and writes it (SAVED).
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), manager.actions());
        assertTrue(playlistFile.exists());
    }

    @Test
    public void secondStartLoadsTheSavedPlaylist() {
        // Stopping and destroying the first activity leaves a saved playlist behind. The old
        // broadcasts are cleared so index 0 is the second start's first broadcast.
        open(host).stop().destroy();
        host.settle();
        manager.intents.clear();
        Audio535481 activity = open(host).get();
        assertEquals("PLAYLIST_LOADED", manager.actions().get(0));
        assertEquals(ALL_ROWS, rows(activity));
    }

    @Test
    public void aPlaylistFileOlderThanADayIsRebuilt() throws Exception {
        open(host).stop().destroy();
        host.settle();
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(playlistFile.toPath()), StandardCharsets.UTF_8));
        // Backdates the saved timestamp by two days (2 * 24 * 60 * 60 * 1000 = 172,800,000 ms) so
        // the next start finds the file too old.
        saved.put("timestamp", System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L);
        Files.write(playlistFile.toPath(), saved.toString().getBytes(StandardCharsets.UTF_8));
        manager.intents.clear();
        Audio535481 activity = open(host).get();
        // The first broadcast carries the reason STALE, followed by the same rebuild sequence as a
        // first start.
        assertEquals("STALE", manager.intents.get(0).getStringExtra("com.dorlabex.kpop.PlaylistManager.extra.STATUS"));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), manager.actions());
        assertEquals(ALL_ROWS, rows(activity));
    }

    @Test
    public void withTheFeedUnreachableTheOtherRowsShow() {
        // With Media.down set before start, Episode 1 and Episode 2 are missing and the other four
        // rows still show.
        Media.down = true;
        Audio535481 activity = open(host).get();
        assertEquals(Arrays.asList("Tone A", "Tone E", "Single", "K-pop Radio"), rows(activity));
    }

    @Test
    public void refreshSpinsRebuildsStopsAndSaves() {
        Audio535481 activity = open(host).get();
        manager.intents.clear();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The action view is set while the refresh runs and cleared once settling finishes it. The
        // playlist is rebuilt and saved without a load step.
        assertNotNull(refresh.getActionView());
        host.settle();
        assertNull(refresh.getActionView());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), manager.actions());
        assertEquals(ALL_ROWS, rows(activity));
    }

    @Test
    public void shareSendsTheCurrentTrackOrTheAppsLabel() {
        Audio535481 activity = open(host).get();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to K-pop", sharedText(activity));

        // Three next clicks from no current track land on Single, index 2, whose share text
        // includes its URL.
        for (int i = 0; i < 3; i++) {
            activity.findViewById(R.id.next).performClick();
            host.settle();
        }
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Single http://localhost:8000/single.mp3", sharedText(activity));

        // Group 4 on row 1 shares Tone E straight from the row menu, without a URL.
        pickRowMenuItem(activity, 1, 4);
        assertEquals("Listening to Tone E", sharedText(activity));
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        Audio535481 activity = open(host).get();
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }
}
