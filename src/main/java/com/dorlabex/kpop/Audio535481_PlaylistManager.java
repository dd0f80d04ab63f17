/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static query methods can read the state
 * from any context. Loaded and expanded playlists become the static current playlist, which SAVE
 * writes and EXPAND builds on, so an EXPAND or SAVE needs an earlier successful LOAD or
 * setCurrentPlaylist. A CANCEL is acted on in onStartCommand, which flags the service and marks
 * the active loader and expander cancelled; the LOAD and EXPAND branches check those marks after
 * their work.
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

public class Audio535481_PlaylistManager extends IntentService
{
  /**
   * Mirror of the last status written by setStatus; broadcastError and the not-loaded broadcast
   * read it, so the status must be set before those calls.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so it is shared across service instances and with callers of getCurrentPlaylist and
   * setCurrentPlaylist, and it outlives the service instance.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * Set only by a CANCEL in onStartCommand and read on the worker thread, hence volatile.
   */
  private volatile boolean cancelled;
  /**
   * Holds the reader of the latest load or the writer of the latest save, so a CANCEL or onDestroy
   * can mark it cancelled from another thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;

  public Audio535481_PlaylistManager()
  {
    super("Audio535481_PlaylistManager");
  }

  /**
   * The prefix matches the start of every action and broadcast action string this service uses.
   */
  public static String getActionPrefix()
  {
    return "com.dorlabex.kpop.Audio535481.PlaylistManager.";
  }

  static boolean isLoading(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = getStatus(wrapper);
    // EXPANDING counts as loading, so isLoading is also true during an expand.
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = getStatus(wrapper);
    return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  /**
   * A MAX_AGE_MILLISECS of 0 turns off the age check in loadPlaylist, whereas an intent without
   * that extra gets 86400000 ms, one day.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.dorlabex.kpop.Audio535481.PlaylistManager.action.LOAD", null, context, Audio535481_PlaylistManager.class);
    intent.putExtra("com.dorlabex.kpop.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.dorlabex.kpop.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * Reads the persisted status rather than the instance field, so it works without a service
   * instance and keeps the last status after the service stops; UNKNOWN when nothing was stored. A
   * stored name that is not a PlaylistStatus constant makes valueOf throw
   * IllegalArgumentException.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = wrapper.getSharedPreferences("com.dorlabex.kpop.Audio535481.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS")))
      result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return result;
  }

  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences prefs = getSharedPreferences("com.dorlabex.kpop.Audio535481.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    try
    {
      // The time is taken before reading, so the read's own duration is not added to the file's
      // age.
      long now = System.currentTimeMillis();
      this.loader.read(this, filename);
      if ((!this.loader.isCancelled()) && (!this.loader.isFailed()))
      {
        long age = now - this.loader.timestamp;
        // Example with maxAgeMillis 86400000: a timestamp 25 hours old gives age 90000000, over
        // the limit, so the result is STALE and null; a timestamp in the future gives a negative
        // age and is STALE too. A maxAgeMillis of 0 or less skips this test.
        if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
        {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        playlist = this.loader.createPlaylist(this);
        // createPlaylist can itself mark the loader failed; the status then becomes ERROR_LOADING
        // while the playlist is still returned and passed to AudioService.
        setStatus(this.loader.isFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
      }
      else if (this.loader.isFailed())
        setStatus(PlaylistStatus.ERROR_LOADING);
      // Returns null when the loader was cancelled or failed; a cancel's status is set by the
      // caller.
      return playlist;
    }
    catch (FileNotFoundException e)
    {
      // FileNotFoundException is a subclass of IOException, so it is caught first to report
      // NOT_FOUND instead of ERROR_LOADING.
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null playlist, a null or empty filename, or a failed write all end at ERROR_SAVING and an
    // error broadcast carrying the filename.
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      // The writer goes into the loader field, so a CANCEL can mark it; onDestroy does not mark it
      // while the status is SAVING.
      this.loader = new Playlist.PlaylistLoader(playlist);
      try
      {
        this.loader.write(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.dorlabex.kpop.Audio535481.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory("android.intent.category.DEFAULT");
        savedIntent.putExtra("com.dorlabex.kpop.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(savedIntent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void broadcastError(String filename, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.dorlabex.kpop.Audio535481.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory("android.intent.category.DEFAULT");
    // The STATUS extra is the current field value, so callers set the error status before
    // broadcasting.
    errorIntent.putExtra("com.dorlabex.kpop.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      errorIntent.putExtra("com.dorlabex.kpop.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      errorIntent.putExtra("com.dorlabex.kpop.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(errorIntent);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every branch of onHandleIntent broadcasts through this manager, and onHandleIntent only runs
    // after onCreate.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A read or write in progress is marked cancelled unless the status is SAVING, so a save under
    // way is not cancelled by the service being destroyed.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isReading()) || (this.loader.isWriting())))
      this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches a
    // load or expand the worker thread is already running instead of waiting behind it.
    if ((intent != null) && ("com.dorlabex.kpop.Audio535481.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      // stopSelf stops the service; the CANCEL intent is still queued by super.onStartCommand and
      // does nothing in onHandleIntent.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    String action = intent.getAction();
    if ("com.dorlabex.kpop.Audio535481.PlaylistManager.action.LOAD".equals(action))
    {
      // LOADING is stored first, so isLoading reports true while the file is read.
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra("com.dorlabex.kpop.PlaylistManager.extra.FILENAME");
      long maxAgeMillis = intent.getLongExtra("com.dorlabex.kpop.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      // A null or empty filename fails at once with ERROR_LOADING without touching the loader.
      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
      }
      else
      {
        Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
        // Cancellation is tested in three places, the service flag, the loader and the expander,
        // and any of them replaces whatever status loadPlaylist set with CANCELLED_LOADING.
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        }
        else if ((this.loader != null) && (this.loader.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        }
        else if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        }
        else if (loadedPlaylist != null)
        {
          Intent loadedIntent = new Intent();
          loadedIntent.setAction("com.dorlabex.kpop.Audio535481.PlaylistManager.broadcast.PLAYLIST_LOADED");
          loadedIntent.addCategory("android.intent.category.DEFAULT");
          // currentPlaylist is replaced before the broadcast, so receivers calling
          // getCurrentPlaylist see the new playlist.
          currentPlaylist = loadedPlaylist;
          loadedIntent.putExtra("com.dorlabex.kpop.PlaylistManager.extra.FILENAME", filename);
          loadedIntent.putExtra("com.dorlabex.kpop.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
          this.broadcastManager.sendBroadcast(loadedIntent);
        }
        else
        {
          Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction("com.dorlabex.kpop.Audio535481.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          notLoadedIntent.addCategory("android.intent.category.DEFAULT");
          // STATUS tells receivers why nothing loaded, such as STALE, NOT_FOUND or ERROR_LOADING.
          notLoadedIntent.putExtra("com.dorlabex.kpop.PlaylistManager.extra.STATUS", this.status.name());
          notLoadedIntent.putExtra("com.dorlabex.kpop.PlaylistManager.extra.FILENAME", filename);
          this.broadcastManager.sendBroadcast(notLoadedIntent);
        }
      }
    }
    else if ("com.dorlabex.kpop.Audio535481.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // The expansion builds on whatever playlist is current; with none, it ends in
      // ERROR_EXPANDING with neither filename nor id.
      Playlist originalPlaylist = currentPlaylist;
      if (originalPlaylist != null)
      {
        String playlistId = originalPlaylist.id;
        boolean saveAfterExpanding = false;
        // The four extras are string-array resource ids whose arrays are passed together to
        // addTracks.
        int filesResId = intent.getIntExtra("com.dorlabex.kpop.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.dorlabex.kpop.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.dorlabex.kpop.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.dorlabex.kpop.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String filename = intent.getStringExtra("com.dorlabex.kpop.PlaylistManager.extra.FILENAME");
        // Saving needs the SAVE_AFTER_EXPANDING flag and a filename that is not empty; a null
        // filename passes this test and is then rejected by savePlaylist with ERROR_SAVING.
        if ((!"".equals(filename)) && (intent.getBooleanExtra("com.dorlabex.kpop.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
          saveAfterExpanding = true;
        Playlist expandedPlaylist = null;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, originalPlaylist.id);
          return;
        }
        else
        {
          Resources resources = getResources();
          if (resources != null)
          {
            // The expander takes the original playlist's id and name and copies its title,
            // description, artist and cover image.
            this.expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            this.expander.title = originalPlaylist.title;
            this.expander.description = originalPlaylist.description;
            this.expander.artist = originalPlaylist.artist;
            this.expander.coverImage = originalPlaylist.coverImage;
            expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
          }
        }
        // A cancel that arrived while tracks were being added is checked here, before the result
        // is used.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        }
        else if (expandedPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is told first, then the current playlist is swapped and the broadcast
          // sent.
          AudioService.onPlaylistExpanded(expandedPlaylist);
          Intent expandedIntent = new Intent();
          expandedIntent.setAction("com.dorlabex.kpop.Audio535481.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          expandedIntent.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = expandedPlaylist;
          expandedIntent.putExtra("com.dorlabex.kpop.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
          this.broadcastManager.sendBroadcast(expandedIntent);
          // Saving after an expand moves the status on from EXPANDED to SAVING and then SAVED or
          // ERROR_SAVING.
          if (saveAfterExpanding)
            savePlaylist(expandedPlaylist, filename);
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
    }
    else if ("com.dorlabex.kpop.Audio535481.PlaylistManager.action.SAVE".equals(action))
    {
      // SAVE writes the static current playlist; with none, savePlaylist reports ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      String filename = intent.getStringExtra("com.dorlabex.kpop.PlaylistManager.extra.FILENAME");
      savePlaylist(currentPlaylist, filename);
    }
    else if ("com.dorlabex.kpop.Audio535481.PlaylistManager.action.CANCEL".equals(action))
    {
      // cancelling is handled in onStartCommand
    }
  }
}
