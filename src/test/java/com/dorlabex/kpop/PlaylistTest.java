/*
 * Tests Playlist directly: moving past either end under each repeat mode, the order shuffle
 * produces, matching by id, and a write and read round trip through PlaylistLoader. Every playlist
 * is built from the four Audio535481 resource arrays, which gives it four tracks.
 */
package com.dorlabex.kpop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dorlabex.kpop.Playlist.AddMode;
import com.dorlabex.kpop.Playlist.RepeatMode;
import com.dorlabex.kpop.Playlist.ShuffleMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private Playlist playlist(String id) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = id;
        return builder.withResources(app, R.array.Audio535481_track_files, R.array.Audio535481_track_titles,
                R.array.Audio535481_track_descriptions, R.array.Audio535481_track_types).build();
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
        Playlist playlist = playlist("p");
        assertEquals(4, playlist.size());

        // At the last index, next returns -1 in both add modes and leaves the index at 3.
        playlist.setCurrentIndex(3);
        assertEquals(-1, playlist.next(AddMode.MANUAL));
        assertEquals(-1, playlist.next(AddMode.AUTOMATIC));
        assertEquals(3, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        assertEquals(-1, playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());

        // With repeat-one, an automatic next from 0 returns 0, a manual next moves on to 1, and a
        // manual next at index 3 still returns -1.
        playlist.repeatMode = RepeatMode.ONE_TRACK;
        assertEquals(0, playlist.next(AddMode.AUTOMATIC));
        assertEquals(1, playlist.next(AddMode.MANUAL));
        playlist.setCurrentIndex(3);
        assertEquals(-1, playlist.next(AddMode.MANUAL));

        // With repeat-all, next wraps from index 3 to 0 and previous wraps from 0 back to 3.
        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        assertEquals(0, playlist.next(AddMode.AUTOMATIC));
        assertEquals(3, playlist.previous());

        // With no current track (-1), a manual next starts at 0.
        playlist.setCurrentIndex(-1);
        assertEquals(0, playlist.next(AddMode.MANUAL));
    }

    @Test
    public void shuffleStartsWithTheCurrentTrackAndVisitsEachOnce() {
        Playlist playlist = playlist("p");
        // Shuffling keeps the current index 2 first, then visits each of the other three once
        // before returning -1, four distinct indexes in all.
        playlist.setCurrentIndex(2);
        playlist.shuffleMode = ShuffleMode.SHUFFLE;
        playlist.shuffle();
        Set<Integer> visited = new HashSet<>();
        visited.add(2);
        for (int i = 1; i < playlist.size(); i++) {
            assertTrue(visited.add(playlist.next(AddMode.MANUAL)));
        }
        assertEquals(-1, playlist.next(AddMode.MANUAL));
        assertEquals(4, visited.size());
    }

    @Test
    public void matchesByIdAndSurvivesItsFile() throws Exception {
        Playlist playlist = playlist("p");
        assertTrue(playlist.matches(playlist("p")));
        assertFalse(playlist.matches(playlist("q")));
        // An empty id matches nothing, not even another empty id.
        assertFalse(playlist("").matches(playlist("")));

        // The current index and the repeat mode are stored in the file and restored when it is
        // read.
        playlist.setCurrentIndex(1);
        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        new Playlist.PlaylistLoader(playlist).write(app, "round.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.read(app, "round.json");
        Playlist read = loader.createPlaylist(app);
        assertTrue(read.matches(playlist));
        assertEquals(1, read.getCurrentIndex());
        assertEquals(RepeatMode.ALL_TRACKS, read.repeatMode);
        for (int i = 0; i < playlist.size(); i++) {
            assertTrue(AudioItem.areSame(playlist.getItem(i), read.getItem(i)));
        }
        // The fourth track's source type is live.
        assertTrue(read.getItem(3).sourceType.isLive());

        // A lone brace cannot be parsed, so reading it leaves the loader failed.
        app.openFileOutput("broken.json", 0).write("{".getBytes());
        loader.read(app, "broken.json");
        assertTrue(loader.isFailed());
    }
}
