/*
 * Tests the row menu's Track info under Robolectric. Picking the item shows a ProgressDialog while
 * an AsyncTask loads the data, then an info dialog whose rows are hidden when a value is absent.
 * The tests feed tags through ShadowMediaMetadataRetriever and stream statistics through Media or
 * a local HttpServer. They hold or release AsyncTask work with overrideExecutor to reach
 * cancellation and rotation mid-load, and recreate the activity to check that the dialog, its
 * owner and showingTrackInfo carry over.
 */
package com.dorlabex.kpop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The row menu's Track info, with its loading and info dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * The menu group id for Track info, passed to ScreenTest.pickRowMenuItem.
     */
    private static final int MENU_TRACK_INFO = 6;

    private Host host;
    private ActivityController<Audio535481> controller;
    private Audio535481 activity;

    @Before
    public void setUp() throws Exception {
        Media.serve();
        // An asset's descriptor is known by its place in the apk.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        host = new Host();
        controller = ScreenTest.open(host);
        activity = controller.get();
    }

    private Dialog trackInfo(int position) {
        ScreenTest.pickRowMenuItem(activity, position, MENU_TRACK_INFO);
        // After settling, the latest dialog is the info dialog, not the loading dialog.
        host.settle();
        return ShadowDialog.getLatestDialog();
    }

    private static String row(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        // Returns null for a hidden row, so a missing tag can be told apart from an empty one.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** The activity that shows the dialog. */
    private static Activity owner(Dialog dialog) {
        Context context = dialog.getContext();
        // Unwraps the context until it reaches an Activity. It expects every context in between to
        // be a ContextWrapper, and would throw ClassCastException otherwise.
        while (!(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return (Activity) context;
    }

    /** After a rotation, the info dialog shows in the new activity. */
    private Dialog afterRotation() {
        // recreate() replaces the activity, as a rotation does. The assertions check that the
        // restored dialog belongs to the new activity, not the old one.
        controller.recreate();
        host.settle();
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored.isShowing());
        assertSame(controller.get(), owner(restored));
        assertTrue(controller.get().showingTrackInfo);
        return restored;
    }

    @Test
    public void anAssetTracksTagsShowAfterAnotherTracksInfo() throws Exception {
        ((AlertDialog) trackInfo(1)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        AssetFileDescriptor fd = host.app.getAssets().openFd("tone_a.wav");
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "A440");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tuner");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop;Dance");
        fd.close();
        Dialog dialog = trackInfo(0);
        assertEquals("A440", row(dialog, R.id.title_text));
        assertEquals("Tuner", row(dialog, R.id.artist_text));
        assertEquals("Tones", row(dialog, R.id.album_text));
        assertEquals("2024", row(dialog, R.id.year_text));
        // The genre "Pop;Dance" appears in the shoutcast row as "Pop, Dance".
        assertEquals("Pop, Dance", row(dialog, R.id.shoutcast_text));
    }

    @Test
    public void aTrackWithoutTagsShowsItsOwnTitleOnlyAndSurvivesARotation() {
        Dialog dialog = trackInfo(1);
        // With no tags, the title falls back to the row's own title, and the other rows and the
        // album heading are hidden.
        assertEquals("Tone E", row(dialog, R.id.title_text));
        assertNull(row(dialog, R.id.artist_text));
        assertNull(row(dialog, R.id.year_text));
        assertNull(row(dialog, R.id.shoutcast_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_heading).getVisibility());

        Dialog restored = afterRotation();
        // The dialog from before the rotation is closed. Only the restored one shows.
        assertFalse(dialog.isShowing());
        assertEquals("Tone E", row(restored, R.id.title_text));
    }

    @Test
    public void aRotationWhileAnAssetsInfoLoadsShowsItInTheNewActivity() {
        // The old activity's task is still under way when the screen turns.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        ScreenTest.pickRowMenuItem(activity, 1, MENU_TRACK_INFO);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // From here tasks run inline, so the load started for the recreated activity finishes at
        // once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        assertEquals("Tone E", row(afterRotation(), R.id.title_text));
    }

    @Test
    public void aLiveStreamShowsItsShoutcastStatistics() {
        Dialog dialog = trackInfo(3);
        // The title joins the row title and the stream's name with a blank line between them.
        assertEquals("K-pop Radio\n\nK-pop Radio Live", row(dialog, R.id.title_text));
        assertEquals("Stream is online\nListeners: 3 (7 unique)\nPeak listeners: 12\nMaximum listeners: 100\nBitrate: 128 kbps",
                row(dialog, R.id.shoutcast_text));
        assertEquals("A live stream", row(dialog, R.id.description_text));
    }

    @Test
    public void anUnreachableStreamShowsOnlyItsTitleAndIsNotAskedAgain() {
        Media.down = true;
        assertEquals("K-pop Radio", row(trackInfo(3), R.id.title_text));
        // The failed URL is recorded. After the source comes back, the second request still shows
        // the title only, with no statistics row.
        assertEquals("http://localhost:8000/live", activity.lastBad7Html);
        Media.down = false;
        Dialog again = trackInfo(3);
        assertEquals("K-pop Radio", row(again, R.id.title_text));
        assertNull(row(again, R.id.shoutcast_text));
    }

    @Test
    public void cancellingTheLoadingDialogStopsTheTask() {
        // The statistics fetch is still under way when the user cancels.
        List<Runnable> underWay = new ArrayList<>();
        // Tasks are collected instead of run, so the cancel happens while the fetch is pending.
        // They are run afterwards to show that the cancelled task changes nothing.
        ShadowPausedAsyncTask.overrideExecutor(underWay::add);
        ScreenTest.pickRowMenuItem(activity, 3, MENU_TRACK_INFO);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog);
        InfoLoadTask task = activity.infoLoadTask;
        loading.cancel();
        host.settle();
        underWay.forEach(Runnable::run);
        host.settle();
        assertTrue(task.isCancelled());
        assertNull(activity.infoLoadTask);
        assertFalse(activity.showingTrackInfo);
        // No info dialog followed the cancel: the latest dialog is still the loading one.
        assertSame(loading, ShadowDialog.getLatestDialog());
    }

    @Test
    public void statisticsPagesThatFailGiveTheirCodes() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>not,statistics</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Arrays collect the callbacks' results, and n keeps a copy of i for each lambda.
        int[] codes = new int[2];
        StreamMetadata[] shown = new StreamMetadata[2];
        // The second URL points to port 1, where no server is started here.
        String[] urls = {"http://localhost:" + server.getAddress().getPort() + "/stream", "http://localhost:1/stream"};
        for (int i = 0; i < 2; i++) {
            final int n = i;
            new StreamInfoTask(meta -> shown[n] = meta).setPlaylistCallback(new StreamInfoTask.PlaylistCallback() {
                @Override
                public void onMetadata(StreamMetadata meta) {
                }

                @Override
                public void onFailure(String url, int code) {
                    codes[n] = code;
                }
            }).execute(urls[i]);
        }
        // Settling lets both tasks finish before the server is stopped.
        host.settle();
        server.stop(0);
        // The page that answers but does not parse reports -3 and hands StreamMetadata.empty() to
        // the display callback. The unreachable port reports -1.
        assertEquals(-3, codes[0]);
        assertEquals(-1, codes[1]);
        assertSame(StreamMetadata.empty(), shown[0]);

        // Fields in order: 5 current listeners, 0 online, 9, 50, 11 total listeners, 64 bitrate.
        // Everything after the sixth field forms the name, so its comma stays.
        StreamMetadata meta = StreamMetadata.parse("<body>5,0,9,50,11,64,Seoul, Live</body>");
        assertEquals(5, meta.currentListeners);
        assertEquals(0, meta.online);
        assertEquals(11, meta.totalListeners);
        assertEquals(64, meta.bitrate);
        assertEquals("Seoul, Live", meta.getName());
    }
}
