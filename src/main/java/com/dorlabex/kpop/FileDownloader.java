/*
 * Downloads a URI to a file in the background and reports each stage through local broadcasts.
 * Each broadcast copies the extras of the request intent. onHandleIntent runs queued requests one
 * at a time on the worker thread, recording the current URI and timestamp. onStartCommand runs on
 * the main thread and matches cancel intents against those fields. A match sets the cancelled
 * flags that the worker and ProgressListener read. downloadFile holds a Wi-Fi lock around
 * HttpDownloader.download and returns the file, or null after an error broadcast.
 */
package com.dorlabex.kpop;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService{

	public FileDownloader(){
		super("FileDownloader");
	}

	private static final String ACTION_PREFIX="com.dorlabex.kpop.FileDownloader.";
	public static final String ACTION_CANCEL=ACTION_PREFIX + "action.CANCEL";
	public static final String BROADCAST_PREFIX=ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PROGRESS=BROADCAST_PREFIX + "PROGRESS";
	public static final String BROADCAST_DOWNLOADING=BROADCAST_PREFIX + "DOWNLOADING";
	public static final String BROADCAST_CANCELLED=BROADCAST_PREFIX + "CANCELLED";
	public static final String BROADCAST_DOWNLOADED=BROADCAST_PREFIX + "DOWNLOADED";
	public static final String BROADCAST_ERROR=BROADCAST_PREFIX + "ERROR";
	public static final String EXTRA_FROM_URI="com.dorlabex.kpop.extra.FROM_URI";
	public static final String EXTRA_TO_PATH="com.dorlabex.kpop.extra.TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER="com.dorlabex.kpop.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES="com.dorlabex.kpop.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_PROGRESS_BYTES="com.dorlabex.kpop.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES="com.dorlabex.kpop.extra.TOTAL_BYTES";
	public static final String EXTRA_TIMESTAMP="com.dorlabex.kpop.extra.TIMESTAMP";
	public static final String EXTRA_ERROR_MESSAGE="com.dorlabex.kpop.extra.ERROR_MESSAGE";
	public static final String EXTRA_OVERWRITE="com.dorlabex.kpop.extra.OVERWRITE";

	/**
	 * Written by onHandleIntent on the worker thread and read by onStartCommand on the main
	 * thread, hence volatile.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	private volatile boolean cancelled;
	LocalBroadcastManager localBroadcastManager;
	/**
	 * Turns HttpDownloader progress callbacks into PROGRESS broadcasts and hands back the
	 * cancelled flag that onStartCommand or onDestroy sets.
	 */
	private final class ProgressListener implements HttpDownloader.DownloadListener{

		ProgressListener(String fromUri, Intent intent){
			this.fromUri=fromUri;
			this.intent=intent;
		}

		private Intent intent;

		@Override
		public final int getUpdateThreshold(){
			// Reports at 5% steps with a floor of 2 MiB: a total of 100 MiB gives 5 MiB, while 10
			// MiB or an unset total of 0 gives 2 MiB.
			return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
		}

		boolean cancelled;
		private String fromUri;
		private long totalBytes;

		@Override
		public final boolean onProgress(long progressBytes){
			if(!cancelled)
			{
				broadcastProgress(this.fromUri, progressBytes, totalBytes, this.intent);
			}
			return cancelled;
		}

		@Override
		public final void setTotalBytes(long totalBytes){
			this.totalBytes=totalBytes;
		}
	}

	ProgressListener progressListener;

	/**
	 * Returns null for a null URI or path, and the existing file unannounced when overwrite is
	 * false. Returns the file after a download that throws no IOException, or null after
	 * broadcasting ERROR; an IllegalArgumentException from filename guessing is not caught.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent){
		if(fromUri == null || toPath == null)
		{
			return null;
		}
		File file=new File(toPath);
		if(file.isDirectory())
		{
			// A directory target gets a name guessed from the URL, so a URL ending in song.mp3
			// with directory d becomes d/song.mp3.
			final String filename=URLUtil.guessFileName(fromUri, null, null);
			if(filename == null)
			{
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			file=new File(file, filename);
		}
		// An existing file counts as success, so onHandleIntent still broadcasts DOWNLOADED for
		// it.
		if(!overwrite && file.exists())
			return file;
		File result=null;
		final WifiManager wifiManager=(WifiManager)getApplicationContext().getSystemService(WIFI_SERVICE);
		final WifiManager.WifiLock lock=wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
		try
		{
			if(lock != null)
			{
				// Not reference-counted, so the single release in finally frees it whatever number
				// of acquires happened.
				lock.setReferenceCounted(false);
				try
				{
					lock.acquire();
				}catch(UnsupportedOperationException e)
				{
					// A failed acquire is only logged; the download goes ahead without the lock.
					e.printStackTrace();
				}
			}
			final String absoluteFileName=file.getAbsolutePath();
			this.broadcastDownloading(fromUri, absoluteFileName, intent);
			// Stored in the field so that a cancel from the main thread can reach the running
			// download.
			progressListener=new ProgressListener(fromUri, new Intent(intent));
			HttpDownloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
			result=file;
		}catch(IOException e)
		{
			e.printStackTrace();
			this.broadcastError(fromUri, e.getMessage(), intent);
		}finally
		{
			// Runs on success and on every exception, so the lock never outlives the download.
			if(lock != null && lock.isHeld())
			{
				lock.release();
			}
		}
		return result;
	}

	/**
	 * Extras from the request go in first, so the URI and resolved absolute path put afterward
	 * replace any same-key values, such as a directory given as TO_PATH.
	 */
	private void broadcastDownloading(String fromUri, String toPath, Intent intent){
		final Intent broadcast=new Intent();
		broadcast.setAction(FileDownloader.BROADCAST_DOWNLOADING);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if(intent != null)
			broadcast.putExtras(intent);
		broadcast.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(FileDownloader.EXTRA_TO_PATH, toPath);
		this.localBroadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastCancelled(String fromUri, Intent intent){
		final Intent broadcast=new Intent();
		broadcast.setAction(FileDownloader.BROADCAST_CANCELLED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if(intent != null)
			broadcast.putExtras(intent);
		broadcast.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
		this.localBroadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastError(String fromUri, String message, Intent intent){
		final Intent broadcast=new Intent();
		broadcast.setAction(FileDownloader.BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if(intent != null)
			broadcast.putExtras(intent);
		broadcast.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(FileDownloader.EXTRA_ERROR_MESSAGE, message);
		this.localBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Package-private because ProgressListener calls it.
	 */
	void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent intent){
		final Intent broadcast=new Intent();
		broadcast.setAction(FileDownloader.BROADCAST_PROGRESS);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if(intent != null)
			broadcast.putExtras(intent);
		broadcast.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(FileDownloader.EXTRA_PROGRESS_BYTES, progressBytes);
		broadcast.putExtra(FileDownloader.EXTRA_TOTAL_BYTES, totalBytes);
		this.localBroadcastManager.sendBroadcast(broadcast);
	}

	void broadcastDownloaded(String fromUri, String toPath, Intent intent){
		final Intent broadcast=new Intent();
		broadcast.setAction(FileDownloader.BROADCAST_DOWNLOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		if(intent != null)
			broadcast.putExtras(intent);
		broadcast.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
		broadcast.putExtra(FileDownloader.EXTRA_TO_PATH, toPath);
		this.localBroadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public void onCreate(){
		super.onCreate();
		// Every broadcast method dereferences this, so it must be set before any intent is
		// handled.
		this.localBroadcastManager=LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy(){
		// Lets a running download stop at its next progress callback when the service is torn
		// down.
		this.cancelled=true;
		if(progressListener != null)
			progressListener.cancelled=true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent){
		// A cancel was handled in onStartCommand; its queued copy is no download.
		if(ACTION_CANCEL.equals(intent.getAction()))
			return;
		// Recorded before the download starts so that onStartCommand can match cancel intents
		// against the running request.
		fromUri=intent.getStringExtra(EXTRA_FROM_URI);
		timestamp=intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		final String toPath=intent.getStringExtra(EXTRA_TO_PATH);
		final String acceptHeader=intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		final ArrayList<String> unacceptableMimeTypes=intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwriting is the default when the extra is absent.
		final boolean overwrite=intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		if(fromUri == null || toPath == null)
		{
			this.broadcastError(this.fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}
		final File file=this.downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		// Checked after downloadFile so that a cancelled run reports CANCELLED, not DOWNLOADED,
		// even if a file came back.
		if(this.cancelled)
		{
			this.broadcastCancelled(this.fromUri, intent);
			return;
		}
		// A null file here means downloadFile already broadcast an error.
		if(file != null)
		{
			final String absoluteFileName=file.getAbsolutePath();
			this.broadcastDownloaded(this.fromUri, absoluteFileName, intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		if(intent != null)
		{
			final String action=intent.getAction();
			if(action != null)
			{
				if(action.equals(ACTION_CANCEL))
				{
					final String fromUri=intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
					long timestamp=intent.getLongExtra(FileDownloader.EXTRA_TIMESTAMP, 0);
					// Rejects only a cancel older than the current request: a cancel stamped 100
					// against a request stamped 200 is ignored, and a 0 on either side passes.
					boolean timestampOk=!(timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp);
					// A null URI cancels whatever is running; an empty URI never matches; any
					// other URI must equal the current one and pass the timestamp check.
					if(fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampOk))
					{
						this.cancelled=true;
						if(progressListener != null)
							progressListener.cancelled=true;
						this.broadcastCancelled(this.fromUri, intent);
						this.stopSelf();
					}
				}
			}
		}
		// Every intent, cancel intents included, is still passed to the IntentService queue;
		// onHandleIntent then ignores the cancels.
		return super.onStartCommand(intent, flags, startId);
	}
}
