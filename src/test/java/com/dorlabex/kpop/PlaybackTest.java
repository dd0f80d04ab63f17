/*
 * Drives the Audio535481 screen, opened by ScreenTest.open against a new Host, through its rows,
 * buttons, menu and seek bar, and checks both the views and the AudioService that Host keeps. Each
 * UI helper ends with host.settle, which idles the main looper and then runs every service intent
 * the app started until none are left, so the service is up to date before each assertion. The
 * shadow media player reports every source as 30 seconds long, so the time display and track ends
 * are driven by advancing the main looper's clock.
 */
package com.dorlabex.kpop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/**
 * Playback from the screen's controls.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private Host host;
    private ActivityController<Audio535481> controller;
    private Audio535481 activity;

    @Before
    public void setUp() throws Exception {
        Media.serve();
        // MediaInfo takes a 30000 ms duration and a 0 ms preparation delay, which is why the total
        // time reads 0:30.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        host = new Host();
        controller = ScreenTest.open(host);
        activity = controller.get();
    }

    /**
     * Advancing the clock runs the screen's timers and the shadow player's playback, and settling
     * then delivers any service intents those produced.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    /**
     * The row is taken by its position among the children of the recycler's first child.
     */
    private void tapRow(int position) {
        ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(position).performClick();
        host.settle();
    }

    private String text(int id) {
        return ScreenTest.text(activity, id);
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * Host.service creates a service only the first time, so this returns the same instance that
     * the screen is bound to.
     */
    private AudioService service() {
        return host.service(AudioService.class);
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        tapRow(1);
        assertEquals("Tone E", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));
        // The 30000 ms duration, formatted as minutes and seconds, is 0:30.
        assertEquals("0:30", text(R.id.time_total));
        idle(3000);
        String time = text(R.id.time_current);
        // After 3 s of clock time the current position has moved on from zero.
        assertNotEquals("0:00", time);
        idle(2000);
        assertNotEquals(time, text(R.id.time_current));
        assertTrue(service().isPlaying());
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        tapRow(0);
        click(R.id.pause);
        assertTrue(service().isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // While paused the current time blinks: it is hidden after 500 ms and shown again after
        // another 500 ms.
        idle(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        idle(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));

        click(R.id.play);
        assertTrue(service().isPlaying());
        // Resuming stays on the same track, index 0.
        assertEquals(0, service().getCurrentPlaylist().getCurrentIndex());
        assertEquals(View.VISIBLE, visibility(R.id.pause));
    }

    @Test
    public void stopResetsTheControls() {
        tapRow(0);
        idle(2000);
        // clickMenuItem does not settle, so the next line settles the host explicitly.
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.settle();
        assertTrue(service().isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    @Test
    public void nextAndPreviousGoThroughTheServiceOnlyWhileItPlaysThisList() {
        // Row 2 is "Single": next moves to "K-pop Radio", and previous comes back.
        tapRow(2);
        click(R.id.next);
        assertEquals("K-pop Radio", service().getTrackTitle());
        assertEquals("K-pop Radio", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Single", service().getTrackTitle());

        // Another screen's list plays: the buttons only move this screen's selection.
        Playlist.PlaylistBuilder other = new Playlist.PlaylistBuilder(activity);
        other.id = "other";
        // The service now plays a playlist with a different id from this screen's list.
        service().setPlaylist(other.build());
        click(R.id.next);
        assertEquals("Single", service().getTrackTitle());
        // Only the screen's selection moved, so row 3's title is now bold while the service still
        // reports "Single".
        TextView row = (TextView) ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(3).findViewById(R.id.title);
        assertEquals(Typeface.BOLD, row.getTypeface().getStyle());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        tapRow(0);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would do, and 12000 ms
        // displays as 0:12.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        host.settle();
        // The test uses >= because the player may already have moved past the seek point.
        assertTrue(service().getPosition() >= 12000);
        assertEquals("0:12", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptAndDecideWhatPlaysAtATracksEnd() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        // The shuffle choice is kept in the activity's private preferences under PLAYLIST_MODE.
        assertEquals("SHUFFLE", activity.getSharedPreferences("com.dorlabex.kpop.AudioActivity", Context.MODE_PRIVATE)
                .getString("PLAYLIST_MODE", null));

        tapRow(4);
        // 31 s passes the 30 s track end, and repeat-current keeps "Episode 1" playing.
        idle(31000);
        assertEquals("Episode 1", service().getTrackTitle());
        assertTrue(service().isPlaying());

        // The modes are changed from the menu, and then the screen is destroyed and reopened to
        // show that the service keeps them.
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        controller.pause().stop().destroy();
        host.settle();
        controller = ScreenTest.open(host);
        activity = controller.get();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service().getShuffleMode());
        tapRow(5);
        idle(31000);
        // With repeat-all, the track that follows row 5 at its end is "Tone A".
        assertEquals("Tone A", service().getTrackTitle());

        // The repeat indicator steps from all to off, so the same track's end then stops playback.
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        tapRow(5);
        idle(31000);
        assertTrue(service().isStopped());
    }

    @Test
    public void aPlayerErrorShowsItsMessageInTheTitle() {
        // The shadow player throws this IOException for the single.mp3 source, which is row 2, so
        // its message replaces the title.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8000/single.mp3"), new IOException("Connection refused"));
        tapRow(2);
        assertEquals("Connection refused", text(R.id.track_title));
        assertTrue(service().isStopped());
    }
}
