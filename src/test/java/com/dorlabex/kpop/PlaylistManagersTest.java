/*
 * Runs one set of checks against both playlist manager services, building each one's action names
 * and broadcast names from its own action prefix, while the extra names share one prefix. Each
 * loop pass makes a new Recorder for that manager, so its actions list starts empty and holds only
 * that manager's broadcasts. The managers' current playlists are set through their static setters
 * before a test depends on them. Expanding and cancelling also go through Host, and the cancel
 * case uses Media.hold so that the feed request is still pending when CANCEL arrives.
 */
package com.dorlabex.kpop;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

/**
 * Both playlist managers, through their own intents.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {

    /**
     * Both managers read extras under this one prefix.
     */
    private static final String EXTRA = "com.dorlabex.kpop.PlaylistManager.extra.";
    /**
     * Every test repeats its steps for each class, in this order.
     */
    private static final Class<?>[] MANAGERS = {Audio535481_PlaylistManager.class, Audio535480_PlaylistManager.class};

    private Host host;

    @Before
    public void setUp() throws Exception {
        Media.serve();
        host = new Host();
    }

    /**
     * The manager calls are static, so the test chooses the class by identity.
     */
    private static String prefix(Class<?> manager) {
        return Audio535481_PlaylistManager.class == manager ? Audio535481_PlaylistManager.getActionPrefix()
                : Audio535480_PlaylistManager.getActionPrefix();
    }

    private static void setCurrentPlaylist(Class<?> manager, Playlist playlist) {
        if (Audio535481_PlaylistManager.class == manager) {
            Audio535481_PlaylistManager.setCurrentPlaylist(playlist);
        } else {
            Audio535480_PlaylistManager.setCurrentPlaylist(playlist);
        }
    }

    /**
     * An action is the prefix plus "action." plus its name, and FILENAME names a file in the app's
     * files directory.
     */
    private Intent intent(Class<?> manager, String action, String filename) {
        Intent intent = new Intent(prefix(manager) + "action." + action, null, host.app, manager);
        intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    /**
     * Each manager sends its five broadcasts under its own prefix plus "broadcast.".
     */
    private Recorder recorder(Class<?> manager) {
        String broadcast = prefix(manager) + "broadcast.";
        return new Recorder(host.app, broadcast + "PLAYLIST_LOADED", broadcast + "PLAYLIST_NOT_LOADED",
                broadcast + "PLAYLIST_EXPANDED", broadcast + "PLAYLIST_SAVED", broadcast + "ERROR");
    }

    /**
     * The playlist is built from the four Audio535481 resource arrays under the given id.
     */
    private Playlist playlist(String id) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.id = id;
        return builder.withResources(host.app, R.array.Audio535481_track_files, R.array.Audio535481_track_titles,
                R.array.Audio535481_track_descriptions, R.array.Audio535481_track_types).build();
    }

    /**
     * EXPAND receives the four array resource ids, and the save flag asks for a PLAYLIST_SAVED
     * after PLAYLIST_EXPANDED.
     */
    private Intent expand(Class<?> manager, boolean save) {
        Intent intent = intent(manager, "EXPAND", "expanded.json");
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio535481_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio535481_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio535481_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio535481_track_types);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
        return intent;
    }

    @Test
    public void loadReportsFreshStaleMissingAndUnnamedFiles() throws Exception {
        for (Class<?> manager : MANAGERS) {
            Recorder recorder = recorder(manager);
            // The saved id is the manager's simple name, so the loaded PLAYLIST_ID shows that this
            // file was the one read.
            new Playlist.PlaylistLoader(playlist(manager.getSimpleName())).write(host.app, "saved.json");
            host.start(intent(manager, "LOAD", "saved.json"));
            assertEquals(Collections.singletonList("PLAYLIST_LOADED"), recorder.actions());
            assertEquals(manager.getSimpleName(), recorder.last().getStringExtra(EXTRA + "PLAYLIST_ID"));

            // Sleeping 5 ms makes the file older than the 1 ms maximum age, which gives STALE.
            Thread.sleep(5);
            host.start(intent(manager, "LOAD", "saved.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
            assertEquals("PLAYLIST_NOT_LOADED", recorder.actions().get(1));
            assertEquals("STALE", recorder.last().getStringExtra(EXTRA + "STATUS"));

            // A missing file reports the status NOT_FOUND.
            host.start(intent(manager, "LOAD", "missing.json"));
            assertEquals("NOT_FOUND", recorder.last().getStringExtra(EXTRA + "STATUS"));

            // A lone brace is not valid JSON, so loading it reports ERROR_LOADING.
            Files.write(new File(host.app.getFilesDir(), "unreadable.json").toPath(), "{".getBytes(StandardCharsets.UTF_8));
            host.start(intent(manager, "LOAD", "unreadable.json"));
            assertEquals("ERROR_LOADING", recorder.last().getStringExtra(EXTRA + "STATUS"));

            // An empty name produces an ERROR broadcast, the fifth action, while keeping the
            // status ERROR_LOADING.
            host.start(intent(manager, "LOAD", ""));
            assertEquals("ERROR", recorder.actions().get(4));
            assertEquals("ERROR_LOADING", recorder.last().getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void expandBuildsFromTheArraysAndSavesWhenAsked() {
        // The player holds a playlist of the same id, so the expanded one takes its state.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // The service comes from Host, so the play intent reaches this same instance.
        AudioService player = host.service(AudioService.class);
        player.setPlaylist(playlist("expanding"));
        host.start(new Intent(player.getPlayAction(), null, host.app, AudioService.class));
        for (Class<?> manager : MANAGERS) {
            Recorder recorder = recorder(manager);
            // The manager's playlist has the player's id, so the expanded copy takes on the
            // player's Playing state.
            setCurrentPlaylist(manager, playlist("expanding"));
            host.start(expand(manager, false));
            assertEquals(Collections.singletonList("PLAYLIST_EXPANDED"), recorder.actions());
            assertEquals("expanding", recorder.last().getStringExtra(EXTRA + "PLAYLIST_ID"));
            assertEquals(AudioService.PlaybackState.Playing, (Audio535481_PlaylistManager.class == manager
                    ? Audio535481_PlaylistManager.getCurrentPlaylist() : Audio535480_PlaylistManager.getCurrentPlaylist()).playerState);

            // The second expand saves, and the two managers expose the saved status through
            // different calls.
            host.start(expand(manager, true));
            assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), recorder.actions());
            assertEquals(PlaylistStatus.SAVED, Audio535481_PlaylistManager.class == manager
                    ? Audio535481_PlaylistManager.getStatus(host.app) : Audio535480_PlaylistManager.readStatus(host.app));
        }
    }

    @Test
    public void saveWithoutAPlaylistAndCancelReportErrors() throws Exception {
        for (Class<?> manager : MANAGERS) {
            Recorder recorder = recorder(manager);
            // Saving with no current playlist fails with ERROR_SAVING.
            setCurrentPlaylist(manager, null);
            host.start(intent(manager, "SAVE", "saved.json"));
            assertEquals("ERROR_SAVING", recorder.last().getStringExtra(EXTRA + "STATUS"));

            // A cancel stops the feed's fetch under way.
            setCurrentPlaylist(manager, playlist("expanding"));
            // The expand's request waits at the server, and releasing it only after 3000 ms leaves
            // the CANCEL time to arrive.
            Media.hold();
            host.deliver(expand(manager, true));
            Media.releaseAfterArrival(3000);
            host.start(intent(manager, "CANCEL", null));
            assertEquals("CANCELLED_EXPANDING", recorder.last().getStringExtra(EXTRA + "STATUS"));
            // Only the save error and the cancel are broadcast, so the cancelled expand sends
            // neither EXPANDED nor SAVED.
            assertEquals(2, recorder.intents.size());
        }
    }
}
