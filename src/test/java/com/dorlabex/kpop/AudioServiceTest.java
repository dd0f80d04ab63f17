/*
 * Tests AudioService's playback states by sending it play, pause and stop intents with a track
 * index. Before each test, setUp gives it a playlist built from the resource arrays for the
 * Audio535481 screen. Robolectric's media player shadow stands in for real decoding, and a
 * Recorder collects the STATE_CHANGED broadcasts whose STATE extras are compared in order.
 */
package com.dorlabex.kpop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/**
 * AudioService's states, through its own intents.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private Host host;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every source reports a 10000 ms duration and no preparation delay, so playback starts
        // without waiting.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        host = new Host();
        service = host.service(AudioService.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.id = "p";
        // The tests rely on index 1 of these arrays having the title "Tone E".
        playlist = builder.withResources(host.app, R.array.Audio535481_track_files, R.array.Audio535481_track_titles,
                R.array.Audio535481_track_descriptions, R.array.Audio535481_track_types).build();
        service.setPlaylist(playlist);
    }

    private void send(String action, int index) {
        // Actions that need no track send -1 as the index.
        host.start(new Intent(action, null, host.app, AudioService.class).putExtra("com.dorlabex.kpop.extra.TRACK_INDEX", index));
    }

    @Test
    public void playPauseResumeAndStop() {
        Recorder recorder = new Recorder(host.app, "com.dorlabex.kpop.broadcast.STATE_CHANGED");
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals("Tone E", service.getTrackTitle());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        // Advances the main looper 3 s so the position has moved past zero before the pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        int position = service.getPosition();
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        // Playing the same index after a pause resumes from the saved position instead of starting
        // the track again.
        assertEquals(position, service.getPosition());

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        // With no track loaded, position and duration both read -1.
        assertEquals(-1, service.getPosition());
        assertEquals(-1, service.getDuration());
        // Each state change is broadcast once, in the order the service passed through them.
        assertEquals("[Preparing, Playing, Paused, Playing, Stopped]", states(recorder));
    }

    /**
     * Joins the STATE extras as "[A, B]" so a whole sequence compares in one assertion.
     */
    private static String states(Recorder recorder) {
        StringBuilder names = new StringBuilder();
        for (Intent intent : recorder.intents) {
            names.append(names.length() == 0 ? "[" : ", ").append(intent.getStringExtra("com.dorlabex.kpop.extra.STATE"));
        }
        return names.append("]").toString();
    }
}
