/*
 * Shows one playlist of audio tracks in a RecyclerView, plays it through a bound AudioService, and
 * manages offline copies through a bound AudioCacheService. onStart binds both services and
 * registers three local broadcast receivers, and onStop saves, cancels, unbinds and unregisters
 * them in the reverse direction. The playlist is built straight from string-array resources, or,
 * when those resources are expandable, comes from a separate playlist manager service that loads,
 * expands and saves it and reports back by broadcast. Long-pressing a row offers track info
 * dialogs, ringtone, notification and alarm sounds behind write-settings and storage permissions,
 * sharing, and cache downloads. Shuffle and repeat modes persist in shared preferences and are
 * copied into both the local and the service playlist.
 */
package com.dorlabex.kpop;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlabex.kpop.CacheItem.CacheState;
import com.dorlabex.kpop.Playlist.RepeatMode;
import com.dorlabex.kpop.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Implements the row tap and row menu callbacks of PlaylistAdapter, so the adapter built in
 * refreshPlaylistView reports taps and long-press menus straight back to this activity.
 */
public class Audio535481 extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ItemMenuListener {

    /**
     * Group ids for the row context menu. onCreateItemMenu passes one of them as the group and the
     * row position as the item id, and onContextItemSelected switches on the group. The ringtone,
     * notification and alarm ids are also reused as runtime-permission request codes in
     * setSoundWithPermission, so they must stay distinct from other request codes this activity
     * uses.
     */
    private static final int MENU_SET_AS_RINGTONE   = 1;
    private static final int MENU_SET_AS_NOTIFICATION = 2;
    private static final int MENU_SET_AS_ALARM      = 3;
    private static final int MENU_SHARE             = 4;
    private static final int MENU_TRACK_INFO        = 6;

    /**
     * Group ids for cache and playback actions in the row menu. They share the same numbering
     * space as the ids above, so a new id must not collide with any of them.
     */
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD          = 12;
    private static final int MENU_CANCEL_DOWNLOAD   = 13;
    private static final int MENU_PLAY              = 14;
    private static final int MENU_PLAY_NOAUTO       = 15;
    private static final int MENU_PAUSE             = 16;
    private static final int MENU_STOP              = 17;
    private static final int MENU_RESTART           = 18;
    private static final int MENU_DELETE_FILE       = 19;

    /**
     * File name handed to the playlist manager in the load, save and expand intents, and to the
     * pending load intent that download-and-play gives to the player.
     */
    private static final String PLAYLIST_MANAGER_SAVED_FILE = "Audio535481_playlist.json";
    /**
     * Ids of the two managed dialogs. showDialog creates each one once through onCreateDialog and
     * runs onPrepareDialog on every show, so per-show content belongs in onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult uses it to resume a
     * sound request that was parked while the user decided.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;
    private static final String ACTIVITY_TYPE = "Audio";

    /**
     * Bundle key under which statusText survives recreation.
     */
    private final static String STATE_STATUS_TEXT                = "StatusText";

    private final static String EXTRA_TRACK_INDEX = "com.dorlabex.kpop.extra.TRACK_INDEX";
    private final static String EXTRA_PLAYER_TYPE = "com.dorlabex.kpop.extra.PLAYER_TYPE";
    private final static String EXTRA_FROM_URI = "com.dorlabex.kpop.extra.FROM_URI";
    private final static String EXTRA_AUTOPLAY = "com.dorlabex.kpop.extra.AUTOPLAY";
    private final static String ACTION_CACHE_DOWNLOAD = "com.dorlabex.kpop.AudioCache.action.DOWNLOAD";
    private final static String EXTRA_PLAYLIST_FILENAME = "com.dorlabex.kpop.PlaylistManager.extra.FILENAME";

    /**
     * Last text put into the track title view. It is saved across recreation, and it is compared
     * with the no-track string to decide whether a Stopped broadcast or a late now-playing text
     * may blank the title.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * The value -1 means not yet resolved. onCreate replaces it with the app default color, and it
     * is passed to AppUtils when a share falls back to the default label.
     */
    int themeColor = -1;

    /**
     * Reloaded from PodcastPreferences in every onStart.
     */
    private PlayerType playerType       = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * Tints for enabled and disabled controls. applyThemeColors overwrites both during onCreate
     * before any indicator is tinted with them.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * serviceStarting is set as soon as bindService is called and serviceBound once the connection
     * arrives. Together they keep onStart and playTrack from binding a second time, and they let
     * onStop unbind a bind that has not connected yet.
     */
    private boolean serviceBound        = false;
    private boolean serviceStarting     = false;
    /**
     * When the player connects, this caches the service, redraws the controls, resumes the pause
     * blink, decides which playlist the service keeps, and runs any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The null checks on audioService further down cover the case where this lookup yields
            // no service.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateControls();

            // A track of this same playlist that is already paused restarts the blinking time
            // label, so the pause cue survives the activity being recreated.
            if (null != audioService && isPlayingThisPlaylist()) {

                AudioService.PlaybackState state = audioService.getPlaybackState();
                if (AudioService.PlaybackState.Paused == state) {
                    if (null != blinkTimer) {
                        blinkTimer.start();
                    }
                }
            }

            // Auto-play
            if (null != playlist &&
                    null != audioService) {

                // There are three cases. If the service has no playlist or an empty one, it takes
                // this one. If it holds a matching playlist, this activity adopts the service's
                // instance so both share one current index and player state. Otherwise the service
                // keeps playing its own list and is left untouched.
                Playlist currentPlaylist = audioService.getCurrentPlaylist();
                if (null == currentPlaylist ||
                    0 == currentPlaylist.size()) {

                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.matches(currentPlaylist)) {
                    // After this swap, index changes made through the playlist field are seen by
                    // the service as well. The adapter is pointed at the same object so the rows
                    // reflect it.
                    playlist = currentPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }

                // A track index from the launching intent wins over playFirstTrack. Both are
                // cleared after one use so a later reconnect does not restart playback. Example:
                // an AutoPlayTrack extra of 3 plays row 3 and resets autoPlayTrack to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrack = false;
                }
                else if (playFirstTrack) {
                    playTrack(0);
                    playFirstTrack = false;
                }
            }

            // The indicators are refreshed last, after the playlist may have been swapped, and
            // they read the persisted modes rather than the playlist's own fields.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here. audioService keeps its last reference until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    private boolean cacheBound;
    /**
     * When the cache service connects, this selects the cache data file, merges this activity's
     * saved cache file into it, and then starts the background reconciliation of cache records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The merge must finish before the sync task starts, so the task compares disk files
            // against records that already include the saved entries.
            cacheService.changeCache("audio_cache.dat");

            cacheService.loadAndMerge(AUDIOCACHE_SAVED_FILE);

            // A fresh task is made for each connection, because an AsyncTask can run only once.
            // The activity is given to it through a field rather than a constructor, and onStop
            // cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio535481.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheControl = null;
        }
    };
    private CacheSyncTask cacheSyncTask;
    /**
     * Each tick toggles the current-time label between visible and invisible. It is started when
     * playback is Paused, and stopBlink stops it and forces the label back to visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (null != currentTimeView) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * The track info dialog view is inflated once in onCreateDialog. onPrepareDialog reuses it to
     * fill the fields, and onSaveInstanceState reads its scroll offset.
     */
    private View infoDialogView;
    /**
     * Contents of the track info dialog. Both info paths write these fields, and they are saved in
     * the instance state so a recreated dialog shows the same text at the same scroll offset.
     */
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * pendingInfoItem names the item whose info is being fetched, and infoLoadTask is the running
     * fetch. Both are cleared when results arrive, when the progress dialog is cancelled, and in
     * onDestroy. A non-null pendingInfoItem is saved, so a recreated activity restarts the fetch.
     */
    AudioItem pendingInfoItem;
    InfoLoadTask infoLoadTask;
    /**
     * Restored from the bundle and saved back to it. When a live item's uri equals this value,
     * onPrepareDialog skips the network fetch and shows empty stream metadata.
     */
    volatile String lastBad7Html;

    /**
     * playlistExpandable decides whether the list comes from the playlist manager. playFirstTrack
     * asks for track 0 once the service is connected. retainingInstance is set while a
     * configuration-change instance is retained and is cleared on pause.
     */
    private boolean playlistExpandable;
    private boolean playFirstTrack;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh spinner can be requested before the options menu exists. startProgressWhenReady
     * records such a request, and onCreateOptionsMenu starts the spinner once refreshItem is
     * found. needRefreshAction keeps the refresh entry in the menu only for expandable playlists.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should show content. Both dialog buttons clear it, and it
     * is saved so a restored dialog is filled again.
     */
    boolean showingTrackInfo;

    /**
     * Shared by all instances and used only by isParentReachable.
     */
    private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();
    private static boolean enabled = true;

    /**
     * The list shown in the rows. It can be replaced by the manager's playlist or by the service's
     * matching instance, so code must read this field each time rather than keep an old reference.
     */
    private Playlist playlist;
    private AudioCacheControl cacheControl;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Switches for the row context menu entries and the toolbar share action. All start true, and
     * each is checked again when its action runs.
     */
    private boolean showRingtoneAction = true;
    private boolean showNotificationAction = true;
    private boolean showAlarmAction = true;
    private boolean showShareAction = true;
    private boolean showShareMenu = true;

    /**
     * The value -1 means no auto-play is pending. It is set from the AutoPlayTrack extra of the
     * launch intent.
     */
    private int autoPlayTrack = -1;

    /**
     * Created on the UI thread, so runnables posted from task callbacks run there. The info
     * display methods rely on this to touch dialogs safely from a done handler.
     */
    private final Handler handler = new Handler();

    //----------------------------------------------------------------------
    //
    // Android overrides
    //
    //----------------------------------------------------------------------

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the activity is being retained across a configuration change. onPause
        // resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is either promoted to an always-visible toolbar icon or removed from the menu
        // entirely.
        if (showShareMenu) {
            MenuItem mi = menu.findItem(R.id.share);
            if (null != mi) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                mi.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is captured only here. If an expand started before the menu existed, the
        // spinner is started now that the item is available.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Delegates to the base class overload that takes the inflater and a false flag, not to
        // the framework's one-argument version.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // This case builds only the layout shell. Its fields are filled on every show in
            // onPrepareDialog. Both OK and cancel clear showingTrackInfo, so a recreated activity
            // does not refill a dialog the user has already closed.
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                infoDialogView = factory.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(infoDialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            // An indeterminate spinner shown while track info loads. The fetch itself is started
            // in onPrepareDialog, not here, so it also restarts when a recreated activity restores
            // the dialog.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner interrupts the fetch and drops the pending item.
                        // removeDialog discards the dialog, so the next show builds a new one and
                        // runs onPrepareDialog again.
                        if (null != infoLoadTask) {
                            infoLoadTask.cancel(true);
                            infoLoadTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        // The dialog is filled only while showingTrackInfo is set. The values come from the fields
        // written by applyTrackInfo or showAudioInfo.
        if (DIALOG_TRACK_INFO == id) {
            if (showingTrackInfo &&
                null != infoDialogView) {

                TextView tv = (TextView) infoDialogView.findViewById(R.id.title_text);
                if (null != tv) {
                    // A missing or empty title falls back to a placeholder string. The title row
                    // is never hidden.
                    String title = null != infoTitle && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title);
                    tv.setText(title);
                }

                View lline;
                View hline;
                TextView textview;

                // Each optional field has a heading, a divider line and a text view. All three are
                // shown when the value is non-empty and set to GONE otherwise, so the layout
                // collapses around missing data. The album, year, shoutcast and description blocks
                // below repeat this rule.
                lline = infoDialogView.findViewById(R.id.artist_heading);
                hline = infoDialogView.findViewById(R.id.artist_line);
                textview = (TextView) infoDialogView.findViewById(R.id.artist_text);
                if (null != infoArtist && infoArtist.length() > 0) {
                    if (null != lline) {
                        lline.setVisibility(View.VISIBLE);
                    }
                    if (null != hline) {
                        hline.setVisibility(View.VISIBLE);
                    }
                    if (null != textview) {
                        textview.setText(infoArtist);
                        textview.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != lline) {
                        lline.setVisibility(View.GONE);
                    }
                    if (null != hline) {
                        hline.setVisibility(View.GONE);
                    }
                    if (null != textview) {
                        textview.setVisibility(View.GONE);
                    }
                }


                lline = infoDialogView.findViewById(R.id.album_heading);
                hline = infoDialogView.findViewById(R.id.album_line);
                textview = (TextView) infoDialogView.findViewById(R.id.album_text);
                if (null != infoAlbum && infoAlbum.length() > 0) {
                    if (null != lline) {
                        lline.setVisibility(View.VISIBLE);
                    }
                    if (null != hline) {
                        hline.setVisibility(View.VISIBLE);
                    }
                    if (null != textview) {
                        textview.setText(infoAlbum);
                        textview.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != lline) {
                        lline.setVisibility(View.GONE);
                    }
                    if (null != hline) {
                        hline.setVisibility(View.GONE);
                    }
                    if (null != textview) {
                        textview.setVisibility(View.GONE);
                    }
                }

                lline = infoDialogView.findViewById(R.id.year_heading);
                hline = infoDialogView.findViewById(R.id.year_line);
                textview = (TextView) infoDialogView.findViewById(R.id.year_text);
                if (null != infoYear && infoYear.length() > 0) {
                    if (null != lline) {
                        lline.setVisibility(View.VISIBLE);
                    }
                    if (null != hline) {
                        hline.setVisibility(View.VISIBLE);
                    }
                    if (null != textview) {
                        textview.setText(infoYear);
                        textview.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != lline) {
                        lline.setVisibility(View.GONE);
                    }
                    if (null != hline) {
                        hline.setVisibility(View.GONE);
                    }
                    if (null != textview) {
                        textview.setVisibility(View.GONE);
                    }
                }

                lline = infoDialogView.findViewById(R.id.shoutcast_heading);
                hline = infoDialogView.findViewById(R.id.shoutcast_line);
                textview = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
                // For live streams this row holds the multi-line server status built by
                // applyTrackInfo. For files and assets it holds the comma-joined genres from
                // showAudioInfo.
                if (null != infoShoutcast && infoShoutcast.length() > 0) {
                    if (null != lline) {
                        lline.setVisibility(View.VISIBLE);
                    }
                    if (null != hline) {
                        hline.setVisibility(View.VISIBLE);
                    }
                    if (null != textview) {
                        textview.setText(infoShoutcast);
                        textview.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != lline) {
                        lline.setVisibility(View.GONE);
                    }
                    if (null != hline) {
                        hline.setVisibility(View.GONE);
                    }
                    if (null != textview) {
                        textview.setVisibility(View.GONE);
                    }
                }

                lline = infoDialogView.findViewById(R.id.description_heading);
                hline = infoDialogView.findViewById(R.id.description_line);
                textview = (TextView) infoDialogView.findViewById(R.id.description_text);
                // Only the description block restores the scroll offset, so a description that is
                // empty or missing leaves the scroll view at its default position.
                if (null != infoDescription && infoDescription.length() > 0) {
                    if (null != lline) {
                        lline.setVisibility(View.VISIBLE);
                    }
                    if (null != hline) {
                        hline.setVisibility(View.VISIBLE);
                    }
                    if (null != textview) {
                        textview.setText(infoDescription);
                        textview.setVisibility(View.VISIBLE);

                        final ScrollView scrollview = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
                        if (null != scrollview) {

                            // The scroll is posted so it runs after the dialog has laid out the
                            // new text. Scrolling straight away would work against the old content
                            // height. infoScrollY is the offset saved in onSaveInstanceState, or 0
                            // for a fresh dialog.
                            scrollview.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollview.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (null != lline) {
                        lline.setVisibility(View.GONE);
                    }
                    if (null != hline) {
                        hline.setVisibility(View.GONE);
                    }
                    if (null != textview) {
                        textview.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (DIALOG_GETTING_TRACK_INFO == id) {

            // A live stream goes through StreamInfoTask for server metadata, and any other item
            // reads tag data through an asset or remote info task. Each path ends in showTrackInfo
            // or showAudioInfo, which remove this spinner and open the info dialog.
            final AudioItem item = pendingInfoItem;
            if (null != item) {

                if (item.sourceType.isLive()) {

                    // A null uri, or one equal to lastBad7Html, skips the fetch. The dialog then
                    // opens with empty metadata, which applyTrackInfo reduces to the item's title
                    // and description.
                    if (!isDifferentFromLastBad(item.uri)) {
                        final StreamMetadata meta = StreamMetadata.empty();
                        showTrackInfo(item, meta);
                    }
                    else {
                        // The item is stored again so it stays set while the task runs. That way
                        // it is saved if the activity is recreated in the middle of the fetch.
                        pendingInfoItem = item;
                        StreamInfoTask.DoneHandler doneHandler = new StreamInfoTask.DoneHandler() {
                            @Override
                            public void done(StreamMetadata meta) {
                                showTrackInfo(item, meta);
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(doneHandler)
                                .setPlaylistCallback(new Audio535481$16(this, item));
                        infoLoadTask = task;
                        // The task is kept in infoLoadTask so the spinner's cancel listener and
                        // onDestroy can stop it.
                        task.execute(new String[]{item.uri});
                    }
                }
                else {

                    pendingInfoItem = item;
                    InfoLoadTask.DoneHandler doneHandler = new InfoLoadTask.DoneHandler() {
                        @Override
                        public void done(AudioInfo info) {
                            showAudioInfo(item, info);
                        }
                    };

                    // For assets, the file descriptor is opened here on the calling thread and
                    // handed to the task. For remote items, the task receives the uri and does the
                    // reading itself.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(doneHandler);
                        infoLoadTask = task;
                        try {
                            String f = item.uri;

                            // Asset file names are relative to the playlist folder
                            String folder = null != playlist ? playlist.folder : null;
                            // Example: a folder of "music" and a uri of "a.mp3" open the asset
                            // "music/a.mp3". A null or empty folder leaves the uri unchanged.
                            if (null != folder && !"".equals(folder)) {
                                f = folder + "/" + f;
                            }

                            AssetFileDescriptor fileDescriptor = getAssets().openFd(f);
                            task.execute(new AssetFileDescriptor[]{fileDescriptor});
                        }
                        catch (IOException e) {
                            // Even when the asset cannot be opened, the dialog still appears. The
                            // posted runnable removes the spinner after onPrepareDialog has
                            // returned, then shows empty info under the item's own title.
                            e.printStackTrace();
                            infoLoadTask = null;
                            pendingInfoItem = null;

                            if (null != handler) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        AudioInfo info = AudioInfo.empty();
                                        showAudioInfo(item, info);
                                        isDifferentFromLastBad(item.uri);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(doneHandler);
                        infoLoadTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // Removal is posted instead of done here because the dialog is still being
                // prepared at this point. This way a spinner with nothing to fetch does not stay
                // on screen.
                if (null != handler) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Fills the dialog fields for a live item. The identity check against StreamMetadata.empty()
     * treats the shared empty instance as no metadata, and that instance is exactly what the skip
     * path in onPrepareDialog passes in.
     */
    private void applyTrackInfo(AudioItem item, StreamMetadata meta) {
        String status;
        String listeners;
        String peak;
        String maxListeners;
        String bitrate;

        if (null != meta &&
            StreamMetadata.empty() != meta) {

            String newline = System.getProperty("line.separator");
            // The station name goes under the item title after a blank line. An empty name leaves
            // the title alone.
            if (meta.getName().length() > 0) {
                infoTitle = item.title + newline + newline + meta.getName();
            }
            else {
                infoTitle = item.title;
            }

            // Five lines are built, one each for status, listeners, peak, maximum and bitrate,
            // each through its string resource. Example: online 1, current 12 of 50 total, peak
            // 30, max 100 and bitrate 128 give the online status followed by those four formatted
            // figures.
            status = meta.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);

            listeners = getString(R.string.metadata_current_listeners, meta.currentListeners, meta.totalListeners);
            peak = getString(R.string.metadata_peak_listeners, meta.peakListeners);
            maxListeners = getString(R.string.metadata_max_listeners, meta.maxListeners);
            bitrate = getString(R.string.metadata_bitrate, meta.bitrate);

            infoShoutcast = status + newline
                    + listeners + newline
                    + peak + newline
                    + maxListeners + newline
                    + bitrate;
        } else {
            infoTitle = item.title;
            infoShoutcast = "";
        }

        // Streams carry no tag data, so artist, album and year are emptied and their rows
        // collapse. The description comes from the playlist entry.
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * Called from the stream task's done handler and from the skip path. The in-flight state is
     * cleared at once, and the dialog work is posted to the UI thread.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata meta) {
        infoLoadTask = null;
        pendingInfoItem = null;

        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    applyTrackInfo(item, meta);
                    // The scroll offset resets so a new dialog starts at the top. showingTrackInfo
                    // must be true before showDialog, or onPrepareDialog leaves the view empty.
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Same flow as showTrackInfo, but for tag data from the asset or remote tasks. A null result
     * is shown as empty info.
     */
    private void showAudioInfo(final AudioItem item, final AudioInfo info) {

        infoLoadTask = null;
        pendingInfoItem = null;

        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    AudioInfo showInfo = info;
                    if (null == showInfo) {
                        showInfo = AudioInfo.empty();
                    }

                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // A non-empty tag title wins. An empty one falls back to the playlist entry's
                    // title.
                    infoTitle = showInfo.title.length() > 0 ? showInfo.title : item.title;
                    infoAlbum = showInfo.album;
                    infoArtist = showInfo.artist;
                    infoYear = showInfo.year;

                    // The genres are joined into infoShoutcast, which reuses that dialog row.
                    // Example: ["Pop", "Dance"] becomes "Pop, Dance", and an empty list gives "",
                    // which hides the row.
                    String separator = ", ";
                    StringBuilder sb = new StringBuilder();
                    for (String genre : showInfo.genres) {
                        if (sb.length() > 0) {
                            sb.append(separator);
                        }
                        sb.append(genre);
                    }
                    infoShoutcast = sb.toString();
                    infoDescription = "";

                    infoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Runs in the background after the cache service connects. It reconciles each playlist entry's
     * cache record with the files on disk and with the player's state, and returns whether any
     * record changed so onPostExecute redraws only when needed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio535481 activity;

        @Override
        protected Object doInBackground(Object... params) {
            boolean cacheChanged = false;

            Playlist playlist = activity.playlist;
            if (null != playlist &&
                null != activity.cacheService) {

                // The two cache preferences are read once, so the whole pass uses one consistent
                // setting.
                boolean cacheIsEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownload();
                // With the player bound, playback marks are reconciled too. Without it, only the
                // disk checks in the else branch run.
                if (null != activity.audioService) {
                    AudioItem currentItem;
                    // currentItem stays empty unless the service is playing this same list, so no
                    // row of this list is marked as playing because of another list's track.
                    final boolean sameList = activity.playlist.matches(activity.audioService.getCurrentPlaylist());
                    if (sameList) {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }

                    int count = activity.playlist.size();
                    // isCancelled is checked before each entry, so the cancel in onStop stops the
                    // loop between items rather than mid-update.
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (null != item) {
                            String uri = item.uri;
                            final boolean same = item.isSameTrack(currentItem);

                            CacheItem cacheItem = null;
                            final boolean isTracked = activity.cacheService.isTracked(uri);
                            if (isTracked) {
                                cacheItem = activity.cacheService.getCacheItem(uri);
                                // A kept entry stays marked downloaded only while caching is
                                // enabled and its file still exists. Example: disabling the cache
                                // after a download marks every kept entry as not downloaded on the
                                // next pass.
                                if (cacheItem.keep) {
                                    boolean keep = cacheIsEnabled &&
                                            activity.isCachedFile(cacheItem.filePath);
                                    if (!keep) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        cacheChanged = true;
                                    }
                                } else {
                                    // A non-kept DOWNLOADED entry is confirmed when its file
                                    // exists and reset to NONE when it does not. Either way the
                                    // row counts as changed.
                                    if (CacheState.DOWNLOADED == cacheItem.state) {
                                        boolean download =
                                                cacheIsEnabled
                                                        && activity.isCachedFile(cacheItem.filePath);
                                        if (download) {
                                            activity.cacheService.setDownloaded(uri, true);
                                        } else {
                                            activity.cacheService.setStatus(uri, CacheState.NONE);
                                        }
                                        cacheChanged = true;
                                    }
                                }
                            }

                            if (null != cacheItem) {
                                CacheState cacheState = cacheItem.state;
                                // With auto download on, entries still QUEUED are queued again
                                // with the service, limited to cacheable non-live items.
                                if (autoDownload && CacheState.QUEUED == cacheState) {
                                    if (item.isCacheable() && !item.sourceType.isLive()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if (CacheState.PLAYING == cacheState || CacheState.STREAMING == cacheState) {
                                    if (!sameList || !same) {

                                        activity.cacheService.setStatus(uri, CacheState.STOPPED);
                                        cacheChanged = true;
                                    }
                                }
                            }

                            // The current track gets STREAMING, PLAYING or PAUSED from the live
                            // service state. A stopped service leaves whatever mark was set above.
                            if (sameList && same) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheState.PLAYING);
                                    }
                                    cacheChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // The same disk reconciliation as the bound case, without any playback marks.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (null != item) {
                            CacheItem cacheItem = null;
                            String uri = item.uri;
                            final boolean isTracked = activity.cacheService.isTracked(uri);
                            if (isTracked) {
                                cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.keep) {
                                    boolean keep = cacheIsEnabled &&
                                            activity.isCachedFile(cacheItem.filePath);
                                    if (!keep) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        cacheChanged = true;
                                    }
                                } else {
                                    if (CacheState.DOWNLOADED == cacheItem.state) {
                                        boolean download =
                                                cacheIsEnabled
                                                        && activity.isCachedFile(cacheItem.filePath);
                                        if (download) {
                                            activity.cacheService.setDownloaded(uri, true);
                                        } else {
                                            activity.cacheService.setStatus(uri, CacheState.NONE);
                                        }
                                        cacheChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Autoboxed into a Boolean, which onPostExecute casts back.
            return cacheChanged;
        }

        @Override
        protected void onPostExecute(Object o) {
            // doInBackground always returns a boxed boolean, so this cast holds.
            Boolean cacheChanged = (Boolean)o;

            if (!isCancelled() &&
                cacheChanged &&
                null != activity.recyclerView) {

                // The redraw is skipped after a cancel and when nothing changed, which avoids
                // needless rebinding of every row.
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * A cancelled task skips onPostExecute, so a cancel never causes a redraw.
         */
        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Set by the two connections. Until a connection arrives these are null, which is why nearly
     * every use below is guarded.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * The visibility the blink runnable applies on its next tick.
     */
    private boolean blinkVisible = false;
    /**
     * The sound type and row waiting on a permission, with -1 meaning none. They survive the trip
     * to the write-settings screen and the runtime permission prompt, and they are reset once a
     * request finishes in either direction.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * The saved cache file merged into the cache service when it connects.
     */
    private final static String AUDIOCACHE_SAVED_FILE = "Audio535481_cache.dat";
    /**
     * Action sent to the playlist manager to expand the playlist from its resource arrays.
     */
    private final static String ACTION_REFRESH = "com.dorlabex.kpop.Audio535481.PlaylistManager.action.EXPAND";

    /**
     * Example: the type "Audio" gives "audio_event".
     */
    private static String getEventName() {
        return ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    /**
     * Registered for the set-ringtone service's result and error broadcasts. Both are accepted
     * without any visible effect.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.dorlabex.kpop.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // pass
            }
            else if ("com.dorlabex.kpop.SetRingtoneService.ERROR".equals(action)) {
                // pass
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts. It swaps the manager's current playlist into this
     * activity, pushes it to the player when appropriate, and drives the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.dorlabex.kpop.Audio535481.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // wasPlaying is true when the service has no playlist or one that matches the old
                // local list. Only then is the new list pushed, so a different list playing
                // elsewhere is left alone. It must be computed before playlist is replaced.
                final boolean wasPlaying = null != audioService && (
                        null == audioService.getCurrentPlaylist() ||
                                audioService.getCurrentPlaylist().matches(playlist)
                );

                // The persisted modes are read before the swap and written onto the loaded list,
                // so loading never overrides the user's shuffle or repeat choice.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist cur = Audio535481_PlaylistManager.getCurrentPlaylist();
                if (null != cur) {
                    playlist = cur;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Gives the new list to the service with the service's current position and
                    // state carried over.
                    syncPlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the list back so the saved file holds the modes just applied.
                    savePlaylistToFile();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateControls();

                    // A paused track in this list restarts the blink, just as on service
                    // connection.
                    if (null != audioService && isPlayingThisPlaylist()
                            && AudioService.PlaybackState.Paused == audioService.getPlaybackState()) {
                        if (null != blinkTimer) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.dorlabex.kpop.Audio535481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the saved list cannot be loaded, the playlist is expanded from its
                // resources instead.
                startExpandPlaylist();
            }
            else if ("com.dorlabex.kpop.Audio535481.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                final boolean wasPlaying = null != audioService && (
                        null == audioService.getCurrentPlaylist() ||
                                audioService.getCurrentPlaylist().matches(playlist)
                );
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist cur = Audio535481_PlaylistManager.getCurrentPlaylist();
                if (null != cur) {
                    playlist = cur;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops whether or not a playlist came back.
                stopRefreshAnimation();
            }
            else if ("com.dorlabex.kpop.Audio535481.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Pass
            }
            else if ("com.dorlabex.kpop.Audio535481.PlaylistManager.broadcast.ERROR".equals(action)) {
                String code = intent.getStringExtra("com.dorlabex.kpop.PlaylistManager.extra.STATUS");
                if (null != code) {
                    // valueOf throws on an unknown code. Of the known errors, only an expansion
                    // error has a visible effect, which is stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(code);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                        }break;

                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                        }break;

                        default:
                            break;
                    }
                }
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns player broadcasts into control updates. Every broadcast is ignored unless the service
     * is playing this activity's playlist, so another list's progress never shows here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.dorlabex.kpop.broadcast.STATE_CHANGED".equals(action)) {

                String code = intent.getStringExtra("com.dorlabex.kpop.extra.STATE");

                // valueOf throws if the state extra is missing or names an unknown state.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(code);
                switch (state) {
                    // While a track prepares, its title is shown, the pause button replaces play,
                    // and progress and time return to zero.
                    case Preparing: {
                        if (null != audioService) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    }break;

                    case Playing: {
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                    }break;

                    // Paused shows the play button and starts blinking the current time.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (null != blinkTimer) {
                            blinkTimer.start();
                        }
                    }break;

                    case Stopped: {
                        // Stopped resets progress, shows play, and stops the blink.
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlink();

                        // Only reset track title if we haven't updated it via a NOW_PLAYING_TEXT_CHANGED broadcast
                        if (null != statusText &&
                            !statusText.equals(getString(R.string.no_track) )) {

                            setTrackTitle("");
                        }
                    }break;

                    default:
                        break;
                }

                // Every state change redraws all rows, so the per-row playback marks follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dorlabex.kpop.broadcast.POSITION_CHANGED".equals(action)) {

                if (null != seekBar) {
                    // The position defaults to 0 when the extra is missing. The seek bar's maximum
                    // was set from the duration in updateControls, so the same unit is used here.
                    int pos = intent.getIntExtra("com.dorlabex.kpop.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                }
            }
            else if ("com.dorlabex.kpop.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String trackTitle = intent.getStringExtra("com.dorlabex.kpop.extra.NOW_PLAYING_TEXT");
                // A missing text shows the no-track placeholder. While stopped, a real text blanks
                // the title instead when the title already holds something other than the
                // placeholder.
                if (null == trackTitle || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                }
                else {
                    if (null != audioService &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        null != statusText &&
                        !statusText.equals(getString(R.string.no_track))) {

                        trackTitle = "";
                    }
                }
                setTrackTitle(trackTitle);
            }
            else if ("com.dorlabex.kpop.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.dorlabex.kpop.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.dorlabex.kpop.extra.ERROR_MESSAGE");
                if (null != error) {
                    // A player error message replaces the title. A missing message leaves the
                    // title as it is.
                    setTrackTitle(error);
                }
            }
        }
    }

    //----------------------------------------------------------------------
    //
    // Methods
    //
    //----------------------------------------------------------------------

    @Override
    public String[] getParentClassNamesArray() {

        // Names of the activities treated as parents, read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared resolver whether a parent activity can be reached for the "material"
        // style.
        return parentResolver.isReachable(Audio535481.this, "material");
    }

    //-------------------------------------------------------------------------
    // Action methods
    //-------------------------------------------------------------------------

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_MANAGE_WRITE_SETTINGS:
                // On return from the write-settings screen, a grant resumes the parked sound
                // request, which then goes on to the storage permission check. A refusal drops the
                // request.
                if (canWriteSettings()) {
                    if (-1 != pendingRequestCode &&
                            -1 != pendingTrackIndex) {

                        setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position and the group id is the action, both as set in
        // onCreateItemMenu.
        int itemId = item.getItemId();
        if (RecyclerView.NO_POSITION == itemId) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case MENU_TRACK_INFO: {

                // Track info only records the item and shows the spinner. onPrepareDialog then
                // starts the fetch.
                if (null != playlist) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (null != audioItem) {
                        pendingInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            }
            return true;

            case MENU_SET_AS_RINGTONE: {
                // Each sound action first needs the system write-settings permission. Without it,
                // requestWriteSettings asks the user and onActivityResult resumes the request
                // afterwards.
                if (showRingtoneAction) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(MENU_SET_AS_RINGTONE, itemId);
                    } else {
                        requestWriteSettings(MENU_SET_AS_RINGTONE, itemId);
                    }
                }
            }
            return true;

            case MENU_SET_AS_NOTIFICATION: {
                if (showNotificationAction) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(MENU_SET_AS_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettings(MENU_SET_AS_NOTIFICATION, itemId);
                    }
                }
            }
            return true;

            case MENU_SET_AS_ALARM: {
                if (showAlarmAction) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(MENU_SET_AS_ALARM, itemId);
                    } else {
                        requestWriteSettings(MENU_SET_AS_ALARM, itemId);
                    }
                }
            }
            return true;

            case MENU_SHARE: {

                // Builds a plain-text share from the row's formatted description. A missing item
                // or playlist shows an error toast instead, and nothing is shared.
                if (showShareAction) {

                    Intent shareIntent = null;
                    AudioItem audioItem;
                    if (null != playlist) {

                        audioItem = playlist.getItem(itemId);
                        if (null != audioItem) {
                            String text = formatNowPlaying(audioItem);
                            if (text.length() == 0) {
                                String label = AppUtils.getDefaultLabel(this, themeColor);
                                text = getString(R.string.listening_to, label);
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(Audio535481.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio535481.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (null != shareIntent) {

                        startActivity(shareIntent);
                    }
                }
            }
            return true;

            case MENU_DOWNLOAD_AND_PLAY: {

                if (null != playlist) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Downloads a cacheable non-live track and lets the player start it when the
                    // download is done. Live streams and non-cacheable items are ignored without a
                    // message.
                    if (null != audioItem && audioItem.isCacheable() && !audioItem.sourceType.isLive()) {

                        // Fresh request codes from RequestCodes keep these PendingIntents from
                        // matching earlier ones with the same action and target, which would
                        // otherwise be reused along with their old extras.
                        final int reqId = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        final String title = audioItem.title;

                        // This intent will start the track once the download is done
                        Intent catcherIntent = new Intent("com.dorlabex.kpop.audio.action.PLAY", null,
                                Audio535481.this, AudioService.class);
                        catcherIntent.putExtra(EXTRA_TRACK_INDEX, itemId);
                        catcherIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        if (null != playlist) {
                            catcherIntent.putExtra("com.dorlabex.kpop.extra.PLAYLIST_ID", playlist.ownerName);
                        }
                        catcherIntent.putExtra("com.dorlabex.kpop.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio535481_PlaylistManager.getActionPrefix());
                        if (null != title && !title.isEmpty()) {
                            catcherIntent.putExtra("com.dorlabex.kpop.extra.TITLE", title);
                        }

                        // A nested PendingIntent lets the player reload this activity's saved
                        // playlist file by itself before it plays the row index.
                        Intent loadIntent = Audio535481_PlaylistManager.createLoadIntent(Audio535481.this,
                                PLAYLIST_MANAGER_SAVED_FILE);
                        catcherIntent.putExtra("com.dorlabex.kpop.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Audio535481.this, RequestCodes.next(), loadIntent, 0));

                        // Make a pending intent of it
                        PendingIntent pendingCatcherIntent = PendingIntent.getService(
                                Audio535481.this,
                                reqId, catcherIntent, 0);
                        if (null != pendingCatcherIntent) {
                            // A bound cache service is called directly. Otherwise the request goes
                            // by a start intent that carries the autoplay PendingIntent as an
                            // extra.
                            if (null != cacheService) {
                                cacheService.download(audioItem.uri, false, true, pendingCatcherIntent);
                            } else {
                                Intent serviceIntent = new Intent(ACTION_CACHE_DOWNLOAD, null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                serviceIntent.putExtra(EXTRA_AUTOPLAY, true);
                                serviceIntent.putExtra("com.dorlabex.kpop.extra.AUTOPLAY_INTENT", pendingCatcherIntent);
                                startService(serviceIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Audio535481.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            return true;

            case MENU_DOWNLOAD: {

                if (null != playlist) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Queues the file without playback, with the same split between a bound
                    // service and a start intent.
                    if (null != audioItem && audioItem.isCacheable() && !audioItem.sourceType.isLive()) {
                        if (null != cacheService) {
                            cacheService.queueDownload(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent(ACTION_CACHE_DOWNLOAD, null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                            intent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(intent);
                        }
                    }
                }
            }
            return true;

            case MENU_CANCEL_DOWNLOAD: {
                // Cancelling works only while the cache service is bound. Otherwise nothing
                // happens.
                if (null != playlist && null != cacheService) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (null != audioItem) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            return true;

            case MENU_DELETE_FILE: {
                if (null != playlist) {
                    final AudioItem audioItem = playlist.getItem(itemId);
                    if (null != audioItem) {
                        // Deletes the cached file directly, or through a DELETE start intent when
                        // the cache service is not bound.
                        if (null != cacheService) {
                            cacheService.deleteCacheFile(audioItem.uri);
                        }
                        else {

                            Intent intent = new Intent("com.dorlabex.kpop.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                            startService(intent);
                        }
                    }
                }
            }
            return true;

            case MENU_PLAY: {
                // Plays the row. The analytics helpers that follow only compute values.
                playTrack(itemId);

                getEventName();
                getActivityTitleForAnalytics();
            }
            return true;

            case MENU_PLAY_NOAUTO: {

                playTrack(itemId);

                getEventName();
                getActivityTitleForAnalytics();
            }
            return true;

            case MENU_PAUSE: {
                // Pause acts only if the service holds this playlist and the row is playable. The
                // request goes through startService with the service's own action string.
                if (null != audioService &&
                        null != playlist &&
                        playlist.matches(audioService.getCurrentPlaylist()) &&
                        playlist.isPlayable(itemId)) {

                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio535481.this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            return true;

            case MENU_STOP: {

                // Stop has the same guard and route as pause.
                if (null != audioService &&
                        null != playlist &&
                        playlist.matches(audioService.getCurrentPlaylist()) &&
                        playlist.isPlayable(itemId)) {

                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio535481.this, audioService.getClass());
                    startService(intent);
                }
            }
            return true;

            case MENU_RESTART: {

                if (null != audioService && null != playlist) {

                    // Restart clears the saved resume position of the row and, when this list is
                    // the one playing, seeks the player to 0. rc records whether anything changed,
                    // so rows are redrawn only then.
                    boolean rc = false;
                    if (playlist.matches(audioService.getCurrentPlaylist()) &&
                            playlist.isPlayable(itemId)) {

                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (null != cacheService) {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        rc = true;
                    }
                    else if (null != cacheService) {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                        rc = true;
                    }

                    if (rc) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Builds the share text for one item. Example: title "Song", artist "Ann" and album "Best"
     * give "Song (Ann, Best)"; a remote item then gets a space and its uri. With no title the uri
     * alone is used. The result is always wrapped in the listening-to string.
     */
    private String formatNowPlaying(AudioItem item) {
        String text = "";
        if (null != item) {

            String title = item.title;
            if (null != title && title.length() > 0) {

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = null != artist && artist.length() > 0;
                boolean hasAlbum = null != album && album.length() > 0;
                boolean hasYear = null != year && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {

                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                text = title;
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else if (null != item.uri && item.uri.length() > 0) {
                text = item.uri;
            }
        }

        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Parks the request, then checks storage permission. When the permission is missing it asks,
     * first showing an explanation when the system advises one, and uses the sound type as the
     * request code. When the permission is granted it sets the sound at once and clears the parked
     * request.
     */
    private void setSoundWithPermission(int type, int trackIndex) {

        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        int storagePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (PackageManager.PERMISSION_GRANTED != storagePermission) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio535481.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // The type is passed as the request code, which lets onRequestPermissionsResult
                // pick the matching sound type.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission already granted
            switch (type) {
                case MENU_SET_AS_RINGTONE: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

                case MENU_SET_AS_NOTIFICATION: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

                case MENU_SET_AS_ALARM: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes match the menu group ids used in setSoundWithPermission. An empty
        // grantResults means the prompt was interrupted and counts as a denial. The parked request
        // is cleared whatever the result.
        switch (requestCode) {
            case MENU_SET_AS_RINGTONE:
                if (grantResults.length > 0 && PackageManager.PERMISSION_GRANTED == grantResults[0]) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case MENU_SET_AS_NOTIFICATION:
                if (grantResults.length > 0 && PackageManager.PERMISSION_GRANTED == grantResults[0]) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case MENU_SET_AS_ALARM:
                if (grantResults.length > 0 && PackageManager.PERMISSION_GRANTED == grantResults[0]) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved list, passing the maximum age in milliseconds.
     * Example: 24 * 60 * 60 * 1000 is 86,400,000.
     */
    private void loadPlaylist(long maxAge) {

        Intent loadIntent = new Intent("com.dorlabex.kpop.Audio535481.PlaylistManager.action.LOAD",
                null,
                Audio535481.this,
                Audio535481_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_PLAYLIST_FILENAME,
                PLAYLIST_MANAGER_SAVED_FILE);
        loadIntent.putExtra("com.dorlabex.kpop.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(loadIntent);
    }

    /**
     * Inflates the music controls into their stub, wires the buttons, sets up the list, restores
     * dialog and status state, then either asks the manager for the playlist or builds it from
     * resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio535481_activity_title);

        {
            ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
            if (null != stub) {

                stub.setLayoutResource(R.layout.music_controls);
                // NO_ID keeps the inflated root's own id instead of giving it the stub's id.
                stub.setInflatedId(View.NO_ID);
                final View inflated = stub.inflate();
                if (null == inflated) {
                    stub.setVisibility(View.GONE);
                }
            }
        }
        // The buttons may already be cached by a lazy lookup, so they are looked up only when
        // missing.
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imgButton;
        imgButton = (ImageButton) findViewById(R.id.prev);
        if (null != imgButton) {
            imgButton.setOnClickListener(this);
        }
        imgButton = (ImageButton) findViewById(R.id.next);
        if (null != imgButton) {
            imgButton.setOnClickListener(this);
        }

        imgButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != imgButton) {
            imgButton.setOnClickListener(this);
        }
        imgButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (null != imgButton) {
            imgButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once. A later recreation starts again from -1 and resolves it again.
        if (-1 == themeColor) {
            themeColor = AppUtils.getDefaultColor(this);
        }

        // gettingTrackInfo marks a fetch that was in flight at recreation. Managed dialogs reopen
        // themselves, so onPrepareDialog restarts the fetch from the restored pendingInfoItem.
        boolean gettingTrackInfo = false;
        if (null != savedInstanceState) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = null != pendingInfoItem;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (null != statusText) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (null != intent) {

            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        playFirstTrack = false;
        // When the manager is not already loading, the list is either requested from it (when
        // expandable) or built from resource arrays right away. When the manager is loading, its
        // broadcast will deliver the list.
        if (!Audio535481_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio535481_track_types,
                    R.array.Audio535481_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // A normal start accepts a saved list up to a day old. While a dialog is being
                // restored, 0 is passed instead.
                boolean getFresh = !showingTrackInfo && !gettingTrackInfo;
                loadPlaylist(getFresh ? 24 * 60 * 60 * 1000 : 0);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The id and owner name identify this playlist, which matches and the play intents
                // rely on. startExpandPlaylist uses the same id.
                builder.id = "Audio535481/playlist_976325_832006_535481";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Audio535481_track_files,
                        R.array.Audio535481_track_titles,
                        R.array.Audio535481_track_descriptions,
                        R.array.Audio535481_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerName = getClass().getName();
                this.playlist = resourceBuilder.build();

                refreshPlaylistView();
            }
        }
        else {
            // On first creation the expandable flag is computed here. After recreation it was
            // already restored from the bundle.
            if (null == savedInstanceState) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio535481_track_types,
                        R.array.Audio535481_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio535481_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display) {
            // Records the rotation at creation. It stays -1 when no display is available.
            displayRotation = display.getRotation();
        }

        // Tint the player controls with the toolbar theme colors
        applyThemeColors(-1);
    }

    @Override
    protected void onStart() {

        super.onStart();

        // The player type preference is read again on each start, so a change made elsewhere
        // applies on return.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {

            // The START action is bound with BIND_AUTO_CREATE, which creates the service if
            // needed. serviceStarting blocks a second bind until onServiceConnected arrives.
            serviceStarting = true;
            Intent playIntent = new Intent("com.dorlabex.kpop.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // The result of bindService is stored directly, so a failed bind leaves cacheBound
            // false and the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if it is null. onStop unregisters it and sets it back
        // to null, so registration pairs one to one with each start and stop.
        if (null == audioServiceReceiver) {

            IntentFilter filter = new IntentFilter("com.dorlabex.kpop.broadcast.STATE_CHANGED");
            filter.addAction("com.dorlabex.kpop.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dorlabex.kpop.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorlabex.kpop.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorlabex.kpop.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (null == ringtoneReceiver) {

            IntentFilter filter = new IntentFilter("com.dorlabex.kpop.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dorlabex.kpop.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (null == playlistReceiver) {

            IntentFilter filter = new IntentFilter("com.dorlabex.kpop.Audio535481.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorlabex.kpop.Audio535481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorlabex.kpop.Audio535481.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorlabex.kpop.Audio535481.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorlabex.kpop.Audio535481.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Draws the controls from the current fields. If the player is not connected yet they show
        // the stopped look until onServiceConnected calls this again.
        updateControls();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // The pending item is stored as a Parcelable, so a recreated activity can restart its
        // fetch.
        if (null != pendingInfoItem) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the dialog is showing. Otherwise the bundle
        // gets no offset and the restore defaults to 0.
        if (showingTrackInfo &&
            null != infoDialogView) {

            View view = infoDialogView.findViewById(R.id.scrollview);
            if (null != view) {
                infoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, this.startProgressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStop() {

        super.onStop();

        // Expandable playlists are saved on stop, unless the manager reports that it is saving or
        // expanding.
        if (playlistExpandable &&
                !Audio535481_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        // Stops the background cache sync, since its results would otherwise arrive after the
        // views are gone.
        if (null != cacheSyncTask) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still waiting for its connection is undone too.
        if (serviceBound || serviceStarting) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (null != audioServiceReceiver) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (null != ringtoneReceiver) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (null != playlistReceiver) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped, so setTrackTitle and updateControls look them up again after a
        // restart.
        titleView = null;
        seekBar = null;

        // Clears the spinner. A later expand request restarts it when it begins.
        stopRefreshAnimation();
    }

    /**
     * True only for a non-null value that differs from lastBad7Html. Example: with lastBad7Html
     * null, any non-null uri returns true and a null uri returns false.
     */
    boolean isDifferentFromLastBad(String html) {
        return null != html && !html.equals(lastBad7Html);
    }

    @Override
    protected void onPause() {

        super.onPause();
        // Saves the list scroll position and playlist state every time the activity leaves the
        // foreground.
        saveListState();

        retainingInstance = false;
    }

    @Override
    protected void onRestart() {

        super.onRestart();

        // Check for refresh
        if (playlistExpandable) {

            // After returning, an EXPANDED status starts a new expand and a SAVED status loads a
            // list up to a day old. Any other status leaves the list as it is.
            AdManager.refresh();

            PlaylistStatus status = Audio535481_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startExpandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);      // 1 day
            }
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    protected void setContentView() {
        // Supplies the content layout to the base class.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad again into the same layout once the base class has done its part.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem mi;
        SubMenu sub;
        MenuItem checkedItem;

        // Checks the submenu entry that matches the persisted mode each time the menu opens. Any
        // shuffle mode other than SEQUENTIAL checks the "on" entry.
        mi = menu.findItem(R.id.shuffle_mode);
        if (null != mi) {
            sub = mi.getSubMenu();
            if (null != sub) {
                checkedItem = sub.findItem(
                        (getShuffleMode() == ShuffleMode.SEQUENTIAL)
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on
                );
                if (null != checkedItem) {
                    checkedItem.setChecked(true);
                }
            }
        }

        mi = menu.findItem(R.id.repeat_mode);
        if (null != mi) {
            sub = mi.getSubMenu();
            if (null != sub) {
                // Repeat defaults to the "off" entry for any mode other than the two named below.
                int id = R.id.repeat_mode_off;
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                checkedItem = sub.findItem(id);
                if (null != checkedItem) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle menu item selection
        boolean handled = false;
        switch (item.getItemId()) {

            case R.id.share: {

                String text = "";

                // Prefers the player's current track title, skipping the placeholder, plus the uri
                // for remote items. Otherwise it formats the playlist's current item. With no text
                // at all it shares the default label.
                if (null != audioService &&
                        audioService.hasTrack()) {

                    String trackName = audioService.getTrackTitle();
                    if (null != trackName && trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track))) {

                        text = getString(R.string.listening_to, trackName);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (null != currentItem &&
                            currentItem.isRemote()) {

                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (null != playlist) {
                    int curIndex = playlist.getCurrentIndex();
                    if (-1 != curIndex) {

                        text = formatNowPlaying(playlist.getCurrentItem());
                    }
                }

                if (text.length() == 0) {
                    String label = AppUtils.getDefaultLabel(this, themeColor);
                    text = getString(R.string.listening_to, label);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);

                handled = true;
            }
            break;

            case R.id.refresh: {

                // Saves the scroll position before expanding, so refreshPlaylistView can restore
                // it when the new list arrives.
                saveListState();

                startExpandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;

            case R.id.stop: {
                if (null != audioService) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
            }
            break;

            case R.id.goto_current_track: {
                // This entry always shows the same toast, whatever is playing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;

            case R.id.shuffle_mode_on: {
                // Shuffle entries leave handled false, so the base class also sees the selection.
                ShuffleMode mode = ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
            }
            break;

            case R.id.shuffle_mode_off: {
                ShuffleMode mode = ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
            }
            break;

            case R.id.repeat_mode_off: {
                // Repeat entries are handled only when a playlist exists. Otherwise they fall
                // through to the base class.
                if (null != playlist) {
                    RepeatMode mode = RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_all: {
                if (null != playlist) {
                    RepeatMode mode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
            }
            break;

            case R.id.repeat_mode_single: {
                if (null != playlist) {
                    RepeatMode mode = RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
            }
            break;

            default: {
                break;
            }
        }
        // Anything not handled above is passed to the base class, which decides the return value.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }

        return handled;
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a RecyclerView NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemMenu(ContextMenu menu, int position) {

        // Builds the row menu and puts the position in every entry as the item id, so
        // onContextItemSelected can find the row. An invalid position gives an empty menu.
        if (null != playlist &&
                playlist.isValidIndex(position)) {

            AudioItem item = playlist.getItem(position);

            if (null != item) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only when the device has a phone radio, as reported by
            // hasCellular.
            if (showRingtoneAction &&
                    hasCellular()) {

                menu.add(MENU_SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationAction) {

                menu.add(MENU_SET_AS_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmAction) {
                menu.add(MENU_SET_AS_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareAction) {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }

            // Offline copies of remote files, by their cache state.
            if (null != item && item.isCacheable() && !item.sourceType.isLive()) {
                // Without a cache service every cacheable row counts as NONE and offers both
                // download entries. Queued or downloading rows offer cancel, and rows with a
                // cached file offer delete.
                CacheState state = null != cacheService ? cacheService.getCacheItem(item.uri).state : CacheState.NONE;
                if (CacheState.QUEUED == state || CacheState.DOWNLOADING == state) {
                    menu.add(MENU_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                } else if (null != cacheService && cacheService.isCached(item.uri)) {
                    menu.add(MENU_DELETE_FILE, position, 0, R.string.audio_context_menu_delete_file);
                } else {
                    menu.add(MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                    menu.add(MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int secondary) {

        // A primary color of -1 means the swatch has none, so the controls' background is left
        // unchanged.
        if (-1 != primary) {
            toolbarColor = primary;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (null != layout) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(secondary);
    }

    /**
     * Sets activeColor from the argument, or from the toolbar theme's primary color when the
     * argument is -1, and sets inactiveColor from the theme's secondary color. It then tints the
     * controls. If neither source yields a color, the previous activeColor stays.
     */
    private void applyThemeColors(int color) {

        if (-1 == color) {

            int themeAttr = ThemeUtil.resolveAttr(this, R.attr.toolbar_theme);
            if (0 != themeAttr) {
                color = ThemeUtil.getPrimaryColor(ThemeUtil.getThemeForAttr(this, themeAttr));
                this.activeColor = color;
            }
        } else {
            activeColor = color;
        }

        // inactiveColor starts equal to the active tint and is replaced only when the toolbar
        // theme resolves.
        inactiveColor = activeColor;
        {
            int themeAttr = ThemeUtil.resolveAttr(this, R.attr.toolbar_theme);
            if (0 != themeAttr) {
                inactiveColor = ThemeUtil.getSecondaryColor(ThemeUtil.getThemeForAttr(this, themeAttr), activeColor);
            }
        }

        ImageView iview;
        TextView tview;

        iview = (ImageView) findViewById(R.id.play);
        if (null != iview) {
            iview.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iview = (ImageView) findViewById(R.id.pause);
        if (null != iview) {
            iview.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        tview = (TextView) findViewById(R.id.track_title);
        if (null != tview) {
            tview.setTextColor(activeColor);
        }

        tview = (TextView) findViewById(R.id.time_current);
        if (null != tview) {
            tview.setTextColor(activeColor);
        }

        iview = (ImageView) findViewById(R.id.prev);
        if (null != iview) {
            iview.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iview = (ImageView) findViewById(R.id.next);
        if (null != iview) {
            iview.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators start with the inactive tint. The update methods below retint them
        // according to the current mode.
        iview = (ImageView) findViewById(R.id.indicator_shuffle);
        if (null != iview) {
            iview.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        iview = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != iview) {
            iview.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tview = (TextView) findViewById(R.id.time_total);
        if (null != tview) {
            tview.setTextColor(activeColor);
        }
    }

    /**
     * SHUFFLE keeps the current icon and uses the active tint. SEQUENTIAL and any other mode reset
     * the icon and use the inactive tint.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != button) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon, while every other mode shows the plain repeat
     * icon. OFF and unknown modes use the inactive tint, and ONE_TRACK and ALL_TRACKS use the
     * active one.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != view) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtil.getColorAttr(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    //-------------------------------------------------------------------------
    // Other
    //-------------------------------------------------------------------------

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * True only when both the player and the local list exist and the player's list matches this
     * one. Most playback actions here depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return null != audioService &&
                null != playlist &&
                playlist.matches(audioService.getCurrentPlaylist());
    }

    /**
     * Resolves the stored path through the cache service and checks that the file exists. The
     * background sync task calls it, so it must not touch views.
     */
    private boolean isCachedFile(String filePath) {
        return null != cacheService &&
                null != filePath &&
                filePath.length() > 0 &&
                new File(cacheService.getCacheFilePath(filePath)).exists();
    }

    /**
     * A missing TelephonyManager counts as cellular. Only PHONE_TYPE_NONE means there is no phone
     * radio.
     */
    private boolean hasCellular() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (null == tm ||
                TelephonyManager.PHONE_TYPE_NONE != tm.getPhoneType()) {
            return true;
        }

        return false;
    }

    /**
     * Looks up the view lazily and caches it. blinkTimer and stopBlink use the cached reference.
     */
    private void setCurrentTime(String time) {
        if (null == currentTimeView) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (null != currentTimeView) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (null == totalTimeView) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (null != totalTimeView) {
            totalTimeView.setText(time);
        }
    }

    /**
     * If the menu item is not ready yet, the request is remembered and onCreateOptionsMenu starts
     * the spinner later.
     */
    private void startRefreshAnimation() {

        if (null != refreshItem) {
            refreshItem.setActionView(new ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {

        if (null != refreshItem) {
            refreshItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Reuses one Toast, so quick toggles replace its text instead of queuing several toasts. Null
     * or empty messages are ignored.
     */
    private void showToast(String msg) {
        if (null != msg && msg.length() > 0) {
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (null != toast) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * The playlist is handed over through the manager's static current playlist before the save
     * intent starts.
     */
    private void savePlaylistToFile() {
        Intent saveIntent = new Intent("com.dorlabex.kpop.Audio535481.PlaylistManager.action.SAVE", null,
                this, Audio535481_PlaylistManager.class);
        saveIntent.putExtra(EXTRA_PLAYLIST_FILENAME,
                PLAYLIST_MANAGER_SAVED_FILE);
        Audio535481_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Creates or updates the adapter, restores the scroll position saved by saveListState, then
     * handles any pending auto-play. Nothing happens before the RecyclerView exists.
     */
    private void refreshPlaylistView() {
        if (null == recyclerView) {
            return;
        }

        if (null == recyclerView.getAdapter()) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio535481));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (null != sp) {
            int listIndex = sp.getInt("listIndex", 0);
            if (null != layoutManager) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (null != playlist && null != audioService) {
            // The player starts only if it is stopped, or paused on a different list. Example:
            // with autoPlayTrack 2 and the player stopped, track 2 plays. Paused on this same
            // list, it does not. The request is dropped in both cases.
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.matches(audioService.getCurrentPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an auto-play request, playFirstTrack decides. The early return leaves
                // the flag set for a later call.
                if (!playFirstTrack) {
                    return;
                }
                boolean isCurrent = playlist.matches(audioService.getCurrentPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
                    playTrack(0);
                }
            }
            playFirstTrack = false;
        }
    }

    private boolean canWriteSettings() {

        // Android 6.0 (API 23) or later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Before Android 6.0 writing system settings needs no runtime grant, so the check
            // passes there.
            return Settings.System.canWrite(Audio535481.this);
        }
        else {
            return true;
        }
    }

    /**
     * Parks the request and asks the user to open the write-settings screen. Declining or
     * cancelling clears the parked request.
     */
    private void requestWriteSettings(final int type, final int trackIndex) {

        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri opens the write-settings screen for this app
                                // directly.
                                intent.setData(Uri.parse("package:com.dorlabex.kpop"));
                                startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void setAsSound(final int trackIndex, final int type) {

        // Checks external storage, the row, live streams and, for ringtones, a phone radio, then
        // hands the item, its folder and the type to SetRingtoneService. Each failed check shows a
        // toast instead.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (null != playlist) {

                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (null != item) {

                    boolean canUseTrack = true;
                    if (item.sourceType.isLive()) {
                        canUseTrack = false;
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasCellular() && type == RingtoneManager.TYPE_RINGTONE) {
                        canUseTrack = false;
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }

                    if (canUseTrack) {
                        Intent intent = new Intent(Audio535481.this, SetRingtoneService.class);
                        intent.putExtra("com.dorlabex.kpop.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dorlabex.kpop.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dorlabex.kpop.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name and throws for any other value.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * A named preferences file for shuffle and repeat modes. It is separate from getPreferences,
     * which holds the list state.
     */
    private SharedPreferences getAudioPrefs() {
        return this.getSharedPreferences(
                "com.dorlabex.kpop.AudioActivity", Context.MODE_PRIVATE);
    }

    private void saveListState() {

        if (null != layoutManager) {

            // Stores the first fully visible row, or 0 when none is fully visible, together with
            // the playlist's player state and index.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (RecyclerView.NO_POSITION == firstVisible) {
                firstVisible = 0;
            }

            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor ed;
            if (null != sp) {
                ed = sp.edit();
                if (null != ed) {
                    ed.putInt("listIndex", firstVisible);
                    if (null != playlist) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    ed.commit();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {

        // Stops any info fetch so its done handler does not post dialog work to a destroyed
        // activity.
        if (null != infoLoadTask) {
            infoLoadTask.cancel(true);
            infoLoadTask = null;
        }
        pendingInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Puts an empty playlist with this activity's id and modes into the manager's static slot,
     * then sends an expand intent. The intent carries the four resource array ids and asks the
     * manager to save after expanding. It also starts the spinner.
     */
    private void startExpandPlaylist() {

        Intent refreshIntent = new Intent(ACTION_REFRESH,
                null,
                this.getApplicationContext(),
                Audio535481_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio535481/playlist_976325_832006_535481";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = getClass().getName();
        Audio535481_PlaylistManager.setCurrentPlaylist(builder.build());

        refreshIntent.putExtra("com.dorlabex.kpop.PlaylistManager.extra.FILES_RES_ID", R.array.Audio535481_track_files);
        refreshIntent.putExtra("com.dorlabex.kpop.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio535481_track_titles);
        refreshIntent.putExtra("com.dorlabex.kpop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio535481_track_descriptions);
        refreshIntent.putExtra("com.dorlabex.kpop.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio535481_track_types);

        refreshIntent.putExtra(EXTRA_PLAYLIST_FILENAME,
                PLAYLIST_MANAGER_SAVED_FILE);
        refreshIntent.putExtra("com.dorlabex.kpop.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(refreshIntent);
        startRefreshAnimation();
    }

    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getAudioPrefs();
        if (null != prefs) {
            // The stored preference is used whenever preferences are available, and it defaults to
            // SEQUENTIAL. valueOf throws on an unknown stored name.
            String name = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(name);
        }

        // The playlist, service and SEQUENTIAL fallbacks apply only when no preference object is
        // available.
        if (null == shuffleMode) {
            if (null != playlist) {
                shuffleMode = playlist.shuffleMode;
            } else if (null != audioService) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;

        SharedPreferences prefs = getAudioPrefs();
        if (null != prefs) {
            // Works like getShuffleMode, with OFF as the stored default.
            String name = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(name);
        }

        if (null == repeatMode) {
            if (null != playlist) {
                repeatMode = playlist.repeatMode;
            } else if (null != audioService) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Applies the mode to the local list and to the service's list, shuffling each when shuffle is
     * turned on. It then updates the indicator, persists the mode, and shows the optional toast.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastText) {

        if (null != playlist) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = null;
        if (null != audioService) {
            audioPlaylist = audioService.getCurrentPlaylist();
        }
        if (null != audioPlaylist) {
            audioPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE) {

                boolean shuffle = true;
                if (null != playlist) {
                    // When isSameList reports that the two lists are the same, the service's list
                    // is not shuffled a second time.
                    shuffle = !audioPlaylist.isSameList(playlist);
                }

                if (shuffle) {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getAudioPrefs();
        SharedPreferences.Editor ed;
        if (null != prefs) {
            ed = prefs.edit();
            if (null != ed) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }

        if (null != toastText && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setRepeatMode(RepeatMode repeatMode, String toastText) {

        // Repeat is set through the service method but written directly onto the local list. Both
        // are kept in step, then the mode is persisted.
        if (null != audioService) {
            audioService.setRepeatMode(repeatMode);
        }
        if (null != playlist) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getAudioPrefs();
        SharedPreferences.Editor ed;
        if (null != prefs) {
            ed = prefs.edit();
            if (null != ed) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (null != toastText && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's position. If the
     * service holds a different list that does not match the new one, nothing changes at all.
     */
    private void syncPlaylist(Playlist newPlaylist) {

        if (null != audioService &&
                null != newPlaylist) {

            Playlist servicePlaylist = audioService.getCurrentPlaylist();
            if (null != servicePlaylist) {

                if (!servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Find the service's current track in the new playlist
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // When the service's own index no longer points at its current item, the item
                    // is found in the new list by identity and then by uri. Example: a uri found
                    // at row 4 sets index 4. A miss leaves the new list's index unchanged.
                    if (-1 == currentIndex ||
                            !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {

                        AudioItem currentItem = audioService.getCurrentItem();
                        if (null != currentItem) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (-1 == currentIndex) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The player state is copied even when the lists are the same object, so rows show
                // the live state.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Sets the current index, reads the row from the adapter, and asks the service to play that
     * index. Without a service, or without an item, nothing plays.
     */
    private void playTrack(int position) {
        AudioItem item = null;

        if (null != playlist) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (null != adapter) {
            item = (AudioItem) adapter.getItem(position);
        }

        if (null != item) {
            if (null != audioService) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        Audio535481.this, audioService.getClass());
                playIntent.putExtra(EXTRA_TRACK_INDEX, position);
                startService(playIntent);
                titleView = null;
                // If the service is not bound yet, binding restarts with the play intent.
                // Otherwise the controls are redrawn at once.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    //----------------------------------------------------------------------
    //
    //
    //----------------------------------------------------------------------

    private void resetSeekBar() {

        // The seek bar may have been dropped in onStop, so it is looked up again when missing.
        if (null == seekBar) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (null != seekBar) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void setTrackTitle(String title) {

        // Recorded even when the view is missing, so the text is saved and can be reapplied after
        // recreation.
        statusText = title;

        if (null == titleView) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (null != titleView) {
            titleView.setText(title);
        }
    }

    /**
     * Polls the position once a second while playing. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            if (null != audioService) {
                if (null != seekBar) {

                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    // Keep polling only while playing
                    if (audioService.isPlaying()) {

                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private void updatePlayPauseButtons(boolean playing) {

        // Pause shows only when playback is on and the player holds this list. In every other case
        // play shows.
        boolean canPlay = playing && isPlayingThisPlaylist();

        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setVisibility(canPlay ? View.GONE : View.VISIBLE);
        }

        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setVisibility(canPlay ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Acts only once the label has been looked up, and forces it visible so a blink cycle never
     * leaves it hidden.
     */
    private void stopBlink() {
        if (null != blinkTimer &&
                null != currentTimeView) {

            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar each time. It either shows the service's current track, position and
     * duration with an active seek listener, or resets everything to the stopped look when the
     * service is not playing this list.
     */
    private void updateControls() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (null != seekBar) {
            if (null != audioService &&
                    isPlayingThisPlaylist()) {

                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when nothing useful is shown yet,
                    // so a newer now-playing text is kept.
                    if (null == titleView ||
                            null == statusText ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // A duration of -1 means none is known yet, so the total shows 0:00.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Starts the once-a-second polling, which reschedules itself only while
                        // playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                SeekBar.OnSeekBarChangeListener seekBarChanged = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        // Only user drags seek the player. Progress set by code from broadcasts
                        // and the updater is ignored. The time label follows the drag even while
                        // another list plays.
                        if (fromUser) {
                            if (null != audioService) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                };
                seekBar.setOnSeekBarChangeListener(seekBarChanged);

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                // The stopped look also redraws the rows, which clears any playing mark.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Audio535481_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    @Override
    public void onClick(View v) {

        if (null == v) {
            return;
        }

        final int id = v.getId();
        if (R.id.play == id) {

            if (null != audioService) {

                // Play hands this list to the service and starts it from the list's current index,
                // which is 0 when no list exists.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        Audio535481.this, audioService.getClass());
                int trackIndex = 0;
                if (null != playlist) {
                    trackIndex = playlist.getCurrentIndex();
                }
                playIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (R.id.pause == id) {
            if (null != audioService) {

                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (R.id.stop == id) {

            if (null != audioService) {

                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (R.id.prev == id) {
            // Prev and next go through the service when it is playing this list. Otherwise they
            // only move the local current index and redraw.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (null != playlist) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (R.id.next == id) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (null != playlist) {
                playlist.next(Playlist.AddMode.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (R.id.indicator_shuffle == id) {
            // Toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL switches to
            // SEQUENTIAL.
            ShuffleMode mode = getShuffleMode();
            if (mode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (R.id.indicator_repeat == id) {
            RepeatMode mode = getRepeatMode();
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast
            // for each step.
            switch (mode) {
                case OFF: {
                    mode = RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                }
                break;

                case ONE_TRACK: {
                    mode = RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                }
                break;

                case ALL_TRACKS: {
                    mode = RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                }
                break;

                default:
                    break;
            }
        }
    }


    /**
     * Bundle keys for the spinner request, the refresh entry and the expandable flag.
     */
    private final static String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private final static String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private final static String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * The value -1 stands until onCreate reads the display rotation.
     */
    private int displayRotation = -1;

    /**
     * The same listener handles OK and Cancel and tells them apart by its which argument. Back
     * presses and outside taps go to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
}
