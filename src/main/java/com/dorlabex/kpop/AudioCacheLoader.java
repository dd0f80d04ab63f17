/*
 * Loads a named audio cache file into an AudioCacheMap on the IntentService worker thread, one
 * request at a time, and registers the map with AudioCacheService when loading finishes without
 * cancellation. Each outcome goes out as a local broadcast carrying the request intent's extras:
 * LOADED, CANCELLED, FILE_NOT_FOUND or ERROR. A CANCEL action is handled in onStartCommand on the
 * main thread, which cancels the running task and stops the service.
 */
package com.dorlabex.kpop;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService
{
  /**
   * Replaced with a new signal for each load and passed into the load, so onStartCommand and
   * onDestroy can cancel it from the main thread.
   */
  private volatile CacheLoadTask loadTask;
  private LocalBroadcastManager broadcastManager;

  public AudioCacheLoader()
  {
    super("AudioCacheLoader");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // The task is left in place: the worker may still be loading with it and reads it afterwards.
    if (this.loadTask != null)
    {
      this.loadTask.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // A cancel was handled in onStartCommand; its queued copy has nothing to load.
    if ("com.dorlabex.kpop.AudioCacheLoader.action.CANCEL".equals(intent.getAction()))
      return;
    String filename = intent.getStringExtra("com.dorlabex.kpop.extra.FILENAME");
    if ((filename != null) && (filename.length() > 0))
    {
      this.loadTask = new CancelSignal();
      try
      {
        AudioCacheMap cacheMap = new AudioCacheMap(null);
        cacheMap.load(this, filename, this.loadTask);
        // A cancelled load sends CANCELLED and never registers the map it was filling.
        if (this.loadTask.isCancelled())
        {
          Intent cancelledIntent = new Intent();
          cancelledIntent.setAction("com.dorlabex.kpop.AudioCacheLoader.broadcast.CANCELLED");
          cancelledIntent.addCategory("android.intent.category.DEFAULT");
          // putExtras copies the request's extras, so receivers can match the broadcast to their
          // request.
          cancelledIntent.putExtras(intent);
          cancelledIntent.putExtra("com.dorlabex.kpop.extra.FILENAME", filename);
          this.broadcastManager.sendBroadcast(cancelledIntent);
          return;
        }
        AudioCacheService.registerCacheMap(filename, cacheMap);
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.dorlabex.kpop.AudioCacheLoader.broadcast.LOADED");
        loadedIntent.addCategory("android.intent.category.DEFAULT");
        loadedIntent.putExtras(intent);
        this.broadcastManager.sendBroadcast(loadedIntent);
        return;
      }
      catch (FileNotFoundException e)
      {
        // FileNotFoundException is caught before other I/O errors, so a missing file gets its own
        // broadcast.
        Intent notFoundIntent = new Intent();
        notFoundIntent.setAction("com.dorlabex.kpop.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        notFoundIntent.addCategory("android.intent.category.DEFAULT");
        notFoundIntent.putExtras(intent);
        this.broadcastManager.sendBroadcast(notFoundIntent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    // A null or empty filename, or any other IOException, ends here with ERROR.
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.dorlabex.kpop.AudioCacheLoader.broadcast.ERROR");
    errorIntent.addCategory("android.intent.category.DEFAULT");
    errorIntent.putExtras(intent);
    this.broadcastManager.sendBroadcast(errorIntent);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ((action != null) && (action.equals("com.dorlabex.kpop.AudioCacheLoader.action.CANCEL")))
      {
        if (this.loadTask != null)
          this.loadTask.cancel();
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
