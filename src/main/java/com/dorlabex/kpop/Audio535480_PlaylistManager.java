/*
 * Loads, expands and saves playlists in the background, one intent at a time, and reports each
 * outcome through local broadcasts. Each step records a PlaylistStatus both in a volatile field
 * and in private shared preferences, so other components can poll it through readStatus and the
 * is... helpers. The loaded or expanded playlist is kept in a static field shared through
 * getCurrentPlaylist and setCurrentPlaylist. EXPAND works on whatever that field holds, so a LOAD
 * or setCurrentPlaylist must come first. CANCEL is acted on in onStartCommand by flagging the
 * loader and expander, which the worker thread checks after each step.
 */
package com.dorlabex.kpop;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio535480_PlaylistManager extends IntentService {

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it survives between service instances; written by LOAD, EXPAND and
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Replaced by loadPlaylist and savePlaylist on the worker thread and read by onStartCommand
	 * and onDestroy on the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Nothing in this class resets it, so it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;

	public static String getActionPrefix() {
		return "com.dorlabex.kpop.Audio535480.PlaylistManager.";
	}

	/**
	 * Builds a LOAD request with a max age of 0, which loadPlaylist treats as no staleness check;
	 * without the extra, onHandleIntent would use one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.dorlabex.kpop.Audio535480.PlaylistManager.action.LOAD",
				null, context, Audio535480_PlaylistManager.class);
		intent.putExtra("com.dorlabex.kpop.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.dorlabex.kpop.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the last status persisted by setStatus, or UNKNOWN if none is stored; valueOf throws
	 * IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences myPrefs = context.getSharedPreferences(
				"com.dorlabex.kpop.Audio535480.PlaylistManager",
				Context.MODE_PRIVATE);
		if (myPrefs != null) {
			// If there's a current state saved in the preferences, then simply use the previous state.
			if (myPrefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(
						myPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	public Audio535480_PlaylistManager() {
		super("Audio535480_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.dorlabex.kpop.Audio535480.PlaylistManager.action.LOAD".equals(action)) {
				// Sets the initial status whilst loading/checking.  This is overwritten once the
				// initial check is completed.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(
						"com.dorlabex.kpop.PlaylistManager.extra.FILENAME");
				// Defaults to one day.
				final long maxMillisecs = intent.getLongExtra(
						"com.dorlabex.kpop.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				// A missing or empty filename ends the request at once with ERROR_LOADING; the
				// error broadcast carries the filename only when it is non-null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxMillisecs);
				// Cancellation is checked after loading, so a cancel during the read reports
				// CANCELLED_LOADING even if a playlist came back.
				if (cancelled ||
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						// Announce broadcast of the loaded playlist.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.dorlabex.kpop.Audio535480.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so that receivers can fetch it through
						// getCurrentPlaylist.
						Audio535480_PlaylistManager.currentPlaylist = playlist;
						broadcastIntent.putExtra(
								"com.dorlabex.kpop.PlaylistManager.extra.FILENAME",
								filename);
						broadcastIntent.putExtra(
								"com.dorlabex.kpop.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else {
						// Playlist not loaded: the broadcast carries the current status.
						Intent broadcastIntent = new Intent();
						// The status extra gives the reason: loadPlaylist leaves NOT_FOUND, STALE
						// or ERROR_LOADING on its paths that return null.
						broadcastIntent.setAction("com.dorlabex.kpop.Audio535480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(
								"com.dorlabex.kpop.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra(
								"com.dorlabex.kpop.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if ("com.dorlabex.kpop.Audio535480.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// A missing resource-id extra defaults to 0, and getStringArray throws
					// Resources.NotFoundException for that id.
					final int filesResId = intent.getIntExtra(
							"com.dorlabex.kpop.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(
							"com.dorlabex.kpop.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(
							"com.dorlabex.kpop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(
							"com.dorlabex.kpop.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra(
							"com.dorlabex.kpop.PlaylistManager.extra.FILENAME");
					// Saving needs the SAVE_AFTER_EXPANDING flag and a filename that is not empty;
					// a null filename passes this test, but savePlaylist then ends in
					// ERROR_SAVING.
					final boolean save = !"".equals(filename) &&
							intent.getBooleanExtra(
									"com.dorlabex.kpop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					// Builds the requested playlist.
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// The expander copies the original playlist's id, name and metadata
							// and appends tracks built from the four resource arrays.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							String[] listFiles = resources.getStringArray(filesResId);
							String[] listTitles = resources.getStringArray(titlesResId);
							String[] listDescriptions = resources.getStringArray(descriptionsResId);
							String[] listTrackTypes = resources.getStringArray(trackTypesResId);
							expander.description = playlist.description;
							expander.source = playlist.source;
							expander.category = playlist.category;
							expander.version = playlist.version;
							expandedPlaylist = expander.addTracks(listFiles,
									listTitles, listDescriptions, listTrackTypes).build();
						}
					}
					// Checked before the result, so a cancel from onStartCommand during addTracks
					// wins over a built playlist.
					if (expander != null && expander.isCancelled()) {
						// Playlist expansion cancelled elsewhere.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first, then the static field is replaced and
						// listeners are notified; saving, if requested, comes last and sends its
						// own broadcast.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						// Announce broadcast of the expanded playlist.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.dorlabex.kpop.Audio535480.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio535480_PlaylistManager.currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(
								"com.dorlabex.kpop.PlaylistManager.extra.PLAYLIST_ID",
								expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						// Playlist generation error.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Playlist generation error.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.dorlabex.kpop.Audio535480.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE writes whatever playlist is current; a null playlist or a missing filename
				// ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra("com.dorlabex.kpop.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.dorlabex.kpop.Audio535480.PlaylistManager.action.CANCEL".equals(action)) {
				// Case handled in the onStartCommand() method.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, so CANCEL takes effect while an earlier
		// intent is still running on the worker thread; the intent is still passed to super and
		// reaches onHandleIntent, where it does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.dorlabex.kpop.Audio535480.PlaylistManager.action.CANCEL".equals(action)) {
				// Handles the cancellation of a current playlist activity.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// An unfinished read or write is cancelled unless the status is SAVING, and a running or
		// pending expansion is always cancelled.
		if (status != PlaylistStatus.SAVING &&
				loader != null &&
				(loader.isReading() || loader.isWriting())) {
			// Cancel any in-progress loading but not saving.
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null &&
				(expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Returns the playlist only when the read succeeds and, with a positive max age, the stored
	 * timestamp is within that age. Every other outcome returns null and leaves the reason in
	 * status, except a cancel, whose status the caller sets.
	 */
	private Playlist loadPlaylist(String filename, long maxMillisecs) {
		// Loads an existing playlist from storage.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		try {
			long loadedAt = System.currentTimeMillis();
			loader.read(this, filename);
			if (loader.isCancelled() || loader.isFailed()) {
				// Playlist loading cancelled/error; a cancel's status is set by the caller.
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			// E.g. a load at 90,000,000 with a timestamp of 0 gives 90,000,000 ms, which is over
			// the one-day default of 86,400,000, so STALE; a negative gap (timestamp in the
			// future) is stale too.
			long elapsed = loadedAt - loader.timestamp;
			if (maxMillisecs > 0 &&
					(elapsed < 0 || elapsed > maxMillisecs)) {
				// The playlist is stale, so it is not returned.
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = loader.createPlaylist(this);
			// If createPlaylist marks the loader failed, the status becomes ERROR_LOADING, but the
			// returned playlist still goes to AudioService.
			setStatus(loader.isFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Writes only a non-null playlist to a non-empty filename; failing that check and an
	 * IOException both fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null &&
				(filename != null && !"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader means onDestroy sees this writer, and it leaves the writer
			// alone because the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Announce broadcast of the newly saved playlist.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.dorlabex.kpop.Audio535480.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(
						"com.dorlabex.kpop.PlaylistManager.extra.FILENAME",
						filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Unable to save the playlist.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so the new status is on disk before this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences myPrefs = getSharedPreferences(
				"com.dorlabex.kpop.Audio535480.PlaylistManager",
				Context.MODE_PRIVATE);
		if (myPrefs != null) {
			// Saves the current state to the preferences.
			SharedPreferences.Editor prefsEditor = myPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Sends the ERROR broadcast with the current status; the filename and id extras are added only
	 * when non-null, so receivers must allow for either to be absent.
	 */
	private void broadcastError(String filename, String id) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.dorlabex.kpop.Audio535480.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Status will be either CANCELLED_LOADING, ERROR_LOADING, CANCELLED_EXPANDING,
		// ERROR_EXPANDING or ERROR_SAVING.
		broadcastIntent.putExtra(
				"com.dorlabex.kpop.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra(
					"com.dorlabex.kpop.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null) {
			broadcastIntent.putExtra(
					"com.dorlabex.kpop.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

}
