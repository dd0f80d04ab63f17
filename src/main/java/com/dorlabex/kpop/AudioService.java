/*
 * Plays one playlist at a time through a single MediaPlayer that is rebuilt for every track.
 * onStartCommand maps the play, pause, stop, previous and next actions onto the playlist's index
 * and the player; a play request naming another playlist first has its manager load it and waits
 * for the PLAYLIST_LOADED broadcast. Each track is opened from the app's assets, from its
 * downloaded copy in the cache map kept under audio_cache.dat, or straight from its URI. Every
 * state change is written to the playlist and broadcast locally, and the running instance sits in
 * a static field so newly loaded playlists can take its state.
 */
package com.dorlabex.kpop;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.dorlabex.kpop.Playlist.RepeatMode;
import com.dorlabex.kpop.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current playlist's tracks with a MediaPlayer, from their offline copies when the cache
 * has them, in the foreground while it plays, and tells the screens what it does by local
 * broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Mirrored into the current playlist's playerState and broadcast by name on each change.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.dorlabex.kpop.audio.action.";
    private static final String BROADCAST_PREFIX = "com.dorlabex.kpop.broadcast.";
    private static final String EXTRA_TRACK_INDEX = "com.dorlabex.kpop.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.dorlabex.kpop.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.dorlabex.kpop.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.dorlabex.kpop.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.dorlabex.kpop.extra.PLAYLIST_LOAD_INTENT";
    private static final String CHANNEL_ID = "audio_playback";
    /** The audio cache the screens share. */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * Set in onCreate and cleared in onDestroy only if it still points to this instance; read by
     * the static hooks, hence volatile.
     */
    private static volatile AudioService running;

    /** Index to start from when a playlist is set with auto-start on. */
    public int startIndex;
    /**
     * When true, setPlaylist starts playing at startIndex at once.
     */
    private boolean autoStart;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * True when the player reads the track's URI directly rather than an asset or a cached file.
     */
    private boolean streaming;
    /**
     * Read through the getters and by adoptState, hence volatile.
     */
    private volatile PlaybackState state = PlaybackState.Stopped;
    private LocalBroadcastManager broadcastManager;

    /** A playlist was loaded from its file: it takes this service's state when it is the one playing. */
    static void onPlaylistLoaded(Playlist playlist) {
        adoptState(playlist);
    }

    /** A playlist was expanded from its arrays: it takes this service's state when it is the one playing. */
    static void onPlaylistExpanded(Playlist playlist) {
        adoptState(playlist);
    }

    /**
     * Only a playlist that Playlist.matches pairs with the service's current list takes its state;
     * with no running service nothing changes.
     */
    private static void adoptState(Playlist playlist) {
        AudioService service = running;
        if (null != service && null != playlist && playlist.matches(service.playlist)) {
            playlist.playerState = service.state;
        }
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPrevAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = null != intent ? intent.getAction() : null;
        // A play request for another, loadable playlist comes first; any other play acts on the
        // current list.
        if (getPlayAction().equals(action) && holdsAnotherPlaylist(intent)) {
            loadPlaylistAndPlay(intent);
        } else if (getPlayAction().equals(action)) {
            // An index the playlist rejects, such as the default -1 when the extra is missing, is
            // replaced by the current index, or by startIndex if that is invalid too; e.g. -1 with
            // current index 3 plays track 3.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            if (null != playlist && !playlist.isValidIndex(index)) {
                index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : startIndex;
            }
            // Play on the paused current track resumes it in place; any other index starts over
            // with a fresh player.
            if (PlaybackState.Paused == state && null != playlist && index == playlist.getCurrentIndex()) {
                resume();
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            // A result of -1 means there is no track to move to, and nothing plays; otherwise play
            // uses the index left current.
            if (null != playlist && -1 != playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            // MANUAL marks a user skip, while onCompletion passes AUTOMATIC.
            if (null != playlist && -1 != playlist.next(Playlist.AddMode.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY: the system does not restart the service with a null intent after
        // killing it, though the null check above still covers one.
        return START_NOT_STICKY;
    }

    /** A play request that names its playlist, with the intent that loads it, for another list than this one's. */
    private boolean holdsAnotherPlaylist(Intent intent) {
        // Needs both the playlist id and the load PendingIntent; the id is compared with the
        // current list's ownerName, and with no current list any named list counts as another.
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        return null != intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT) && null != playlistId
                && (null == playlist || !playlistId.equals(playlist.ownerName));
    }

    /**
     * Loads the request's playlist through its manager, then plays the requested track: the one of
     * that title when the index no longer holds it.
     */
    private void loadPlaylistAndPlay(final Intent request) {
        // Without the manager's action prefix there is no broadcast to wait for, so the request is
        // dropped.
        final String prefix = request.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (null == prefix) {
            return;
        }
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Unregistered on the first broadcast, so each request loads and plays once.
                broadcastManager.unregisterReceiver(this);
                // The prefix picks which of the two playlist managers to read; any prefix other
                // than Audio535480_PlaylistManager's falls through to Audio535481_PlaylistManager.
                Playlist loaded = prefix.equals(Audio535480_PlaylistManager.getActionPrefix())
                        ? Audio535480_PlaylistManager.getCurrentPlaylist() : Audio535481_PlaylistManager.getCurrentPlaylist();
                if (null == loaded) {
                    return;
                }
                int index = request.getIntExtra(EXTRA_TRACK_INDEX, -1);
                String title = request.getStringExtra(EXTRA_TITLE);
                AudioItem item = loaded.getItem(index);
                // When the index no longer holds the requested title, the last track with that
                // title wins; if none matches, the index stays and play does nothing if it holds
                // no item.
                if (null != title && (null == item || !title.equals(item.title))) {
                    for (int i = 0; i < loaded.size(); i++) {
                        if (title.equals(loaded.getItem(i).title)) {
                            index = i;
                        }
                    }
                }
                // With autoStart on, setPlaylist already starts startIndex; play then replaces it
                // with the requested track.
                setPlaylist(loaded);
                play(index);
            }
        };
        // Registered before the load is sent, so a load that finishes quickly still reaches the
        // receiver.
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(receiver, filter);
        try {
            ((PendingIntent) request.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT)).send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled PendingIntent means no load broadcast will come, so the receiver is
            // removed at once.
            broadcastManager.unregisterReceiver(receiver);
        }
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The new list takes the service's state at once, even while the player is still on a
        // track from the old list.
        if (null != playlist) {
            playlist.playerState = state;
        }
        if (autoStart && null != playlist) {
            play(startIndex);
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public Playlist getCurrentPlaylist() {
        return playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return PlaybackState.Playing == state;
    }

    public boolean isPaused() {
        return PlaybackState.Paused == state;
    }

    public boolean isStopped() {
        return PlaybackState.Stopped == state;
    }

    /** Playing from the network rather than from a file on the device. */
    public boolean isStreaming() {
        return isPlaying() && streaming;
    }

    public boolean hasTrack() {
        return null != player && null != currentItem;
    }

    public String getTrackTitle() {
        return null != currentItem ? currentItem.title : "";
    }

    public int getPosition() {
        // Position and duration come only from a playing or paused player; while preparing or
        // stopped the player may be gone or not ready, so -1 is returned.
        return (isPlaying() || isPaused()) ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return (isPlaying() || isPaused()) ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        // Seeks are ignored unless playing or paused; listeners get the requested position, not
        // one read back from the player.
        if (isPlaying() || isPaused()) {
            player.seekTo(position);
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra("com.dorlabex.kpop.extra.SEEK_POSITION", position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public ShuffleMode getShuffleMode() {
        // With no playlist set, the defaults are sequential order and no repeat.
        return null != playlist ? playlist.shuffleMode : ShuffleMode.SEQUENTIAL;
    }

    public RepeatMode getRepeatMode() {
        return null != playlist ? playlist.repeatMode : RepeatMode.OFF;
    }

    public void setRepeatMode(RepeatMode mode) {
        if (null != playlist) {
            playlist.repeatMode = mode;
        }
    }

    private void play(int index) {
        AudioItem item = null != playlist ? playlist.getItem(index) : null;
        if (null == item) {
            return;
        }
        // The previous player is released and a new one built for every track, which also ends
        // foreground status until the new one is prepared.
        releasePlayer();
        // The index is made current before loading, so the STATE_CHANGED and TRACK_CHANGED
        // broadcasts go out with the new track in place.
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // Preparing is announced before the source is set, so a setup failure still moves from
        // Preparing to Stopped with an ERROR broadcast.
        setState(PlaybackState.Preparing);
        try {
            if (item.isAsset()) {
                String path = item.uri;
                // Assets are looked up under the playlist's folder when it has one, e.g. folder
                // music and URI a.mp3 open music/a.mp3.
                if (null != playlist.folder && playlist.folder.length() > 0) {
                    path = playlist.folder + "/" + path;
                }
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer lets the caller close the descriptor as soon as setDataSource
                // returns.
                fd.close();
                streaming = false;
            } else if (isDownloaded(item)) {
                player.setDataSource(AudioCacheService.getCacheMap(CACHE_FILENAME).getFilePath(item.uri));
                streaming = false;
            } else {
                player.setDataSource(item.uri);
                streaming = true;
            }
            // prepareAsync returns at once; playback starts in onPrepared.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(e.getMessage());
        }
        broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
    }

    /** The track's offline copy is in the app's audio cache. */
    private static boolean isDownloaded(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILENAME);
        // In order: a URL track, a cache map present, a kept record with a path, and the file
        // still on disk, so a copy deleted outside the map falls back to streaming.
        return item.isCacheable() && null != cache && cache.isCached(item.uri) && new File(cache.getFilePath(item.uri)).isFile();
    }

    private void resume() {
        if (isPaused()) {
            player.start();
            setState(PlaybackState.Playing);
            // Resuming takes back the foreground status that pause gave up.
            startForeground(R.id.audio_playback_notification, buildNotification());
        }
    }

    private void pause() {
        if (isPlaying()) {
            player.pause();
            setState(PlaybackState.Paused);
            // false keeps the notification shown while paused, though the service is no longer in
            // the foreground.
            stopForeground(false);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (null != player) {
            player.release();
            player = null;
        }
        // Runs on every stop and every track change, so the service leaves the foreground whenever
        // no prepared track is playing.
        stopForeground(true);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (null != playlist) {
            playlist.playerState = newState;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra("com.dorlabex.kpop.extra.STATE", newState.name());
        intent.putExtra("com.dorlabex.kpop.extra.PLAYER_TYPE", 0);
        broadcastManager.sendBroadcast(intent);
    }

    private void fail(String message) {
        stop();
        Intent intent = broadcast("ERROR");
        // A null or empty message falls back to the generic unable-to-play text.
        intent.putExtra("com.dorlabex.kpop.extra.ERROR_MESSAGE", null != message && message.length() > 0 ? message : getString(R.string.unable_to_play_track));
        broadcastManager.sendBroadcast(intent);
    }

    private Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private Notification buildNotification() {
        return new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setContentTitle(getTrackTitle())
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Events from a player already replaced by a newer track are ignored.
        if (mp != player) {
            return;
        }
        mp.start();
        setState(PlaybackState.Playing);
        Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.dorlabex.kpop.extra.NOW_PLAYING_TEXT", getTrackTitle());
        broadcastManager.sendBroadcast(intent);
        startForeground(R.id.audio_playback_notification, buildNotification());
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // An automatic advance; when the playlist reports no next track (-1), playback stops.
        if (null != playlist && -1 != playlist.next(Playlist.AddMode.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail(getString(R.string.unable_to_play_track));
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }
}
