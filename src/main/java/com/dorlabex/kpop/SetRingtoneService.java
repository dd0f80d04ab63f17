/*
 * Runs on the IntentService worker thread. It reads the track, its asset folder and the sound type
 * from the intent's extras, then setAsSound picks the shared folder for that type and copies the
 * audio there. How it writes the copy depends on the Android version: through the media store's
 * output stream from Android Q on, or straight to a file whose path is recorded in the media store
 * before that. The broadcast's name depends only on whether a uri came back.
 */
package com.dorlabex.kpop;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies its audio into the
 * shared folder of that sound type, registered with the media store, and sets it as the default,
 * then broadcasts RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Shared by the extra keys and the broadcast action names, e.g. PREFIX + "RINGTONE_SET".
     */
    private static final String PREFIX = "com.dorlabex.kpop.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without an intent there is nothing to set, and no broadcast is sent.
        if (null == intent) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR and changes only when setAsSound returns a uri; a missing item, a null
        // uri or any IOException or RuntimeException leaves it as ERROR.
        String result = "ERROR";
        try {
            if (null != item && null != setAsSound(item, folder, type)) {
                result = "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent(PREFIX + result);
        // LocalBroadcastManager matches categories like any IntentFilter, so a receiver's filter
        // must list CATEGORY_DEFAULT to get this broadcast.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** Copies the track into the sound type's shared folder, registered with the media store, and makes it the default. */
    private Uri setAsSound(AudioItem item, String folder, int type) throws IOException {
        // Any type other than notification or alarm, the default TYPE_RINGTONE included, goes to
        // the ringtones folder.
        String directory = Environment.DIRECTORY_RINGTONES;
        if (RingtoneManager.TYPE_NOTIFICATION == type) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (RingtoneManager.TYPE_ALARM == type) {
            directory = Environment.DIRECTORY_ALARMS;
        }
        InputStream in;
        String name;
        if (item.isAsset()) {
            in = getAssets().open(null != folder && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
            name = new File(item.uri).getName();
        } else {
            in = new URL(item.uri).openStream();
            name = URLUtil.guessFileName(item.uri, null, null);
        }
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            // An empty title falls back to the file name, so the media store never gets a blank
            // title.
            values.put(MediaStore.MediaColumns.TITLE, item.title.length() > 0 ? item.title : name);
            // Guessed from the file name's extension; the value is null when the extension is not
            // known.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, RingtoneManager.TYPE_RINGTONE == type);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, RingtoneManager.TYPE_NOTIFICATION == type);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, RingtoneManager.TYPE_ALARM == type);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri;
            OutputStream out;
            // From Android Q on, RELATIVE_PATH places the entry in the shared folder, and the
            // bytes are written through the resolver's output stream for the inserted row.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = null != uri ? getContentResolver().openOutputStream(uri) : null;
            } else {
                // Before Android Q, the file is written directly, and the DATA column tells the
                // media store where it is.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                File file = new File(dir, name);
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Unable to create " + dir);
                }
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                out = new FileOutputStream(file);
            }
            // The inserted row gave no stream, so the caller reports ERROR.
            if (null == out) {
                return null;
            }
            try {
                byte[] buffer = new byte[16384];
                // Copies in 16 KB chunks until read returns -1 at the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                // The copy is closed before the uri is made the default, so the sound is complete
                // when it is first used.
                out.close();
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            return uri;
        } finally {
            // The input stream is closed on every path out of the method, including an early
            // return or an exception.
            in.close();
        }
    }
}
