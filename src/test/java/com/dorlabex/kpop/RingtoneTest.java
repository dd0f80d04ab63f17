/*
 * Drives the row menu's sound items on Audio535481 under Robolectric and checks the outcome three
 * ways: the broadcasts Recorder catches, the default sound URIs in RingtoneManager, and the
 * display names in the media store. setUp grants both storage and write-settings access, so each
 * test removes only the permission it exercises. It then follows the flows that ask for a
 * permission and later finish in onActivityResult or onRequestPermissionsResult.
 */
package com.dorlabex.kpop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * The row menu's Set as ringtone, notification sound and alarm, with their permission flows.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    private static final int RINGTONE = 1;
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 3;

    private Host host;
    private Audio535481 activity;
    private Recorder recorder;

    @Before
    public void setUp() throws Exception {
        Media.serve();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        activity = ScreenTest.open(host).get();
        // Listens only for the success and error actions, so recorder.actions() reads as a list of
        // outcomes.
        recorder = new Recorder(host.app, "com.dorlabex.kpop.SetRingtoneService.RINGTONE_SET", "com.dorlabex.kpop.SetRingtoneService.ERROR");
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        allowWriteSettings(true);
    }

    /**
     * Sets the write-settings app op for this process's uid and package. MODE_ERRORED stands for
     * refusal.
     */
    private void allowWriteSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void pick(int position, int group) {
        ScreenTest.pickRowMenuItem(activity, position, group);
        // Settling lets the work queued by the pick finish before the test asserts on broadcasts.
        host.settle();
    }

    private static Uri defaultSound(Context context, int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(context, type);
    }

    /**
     * Reads the one DISPLAY_NAME column of the media row behind the URI. It fails the test if the
     * query returns no row.
     */
    private String displayName(Uri uri) {
        try (Cursor cursor = host.app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getString(0);
        }
    }

    @Test
    public void eachItemMakesTheTrackTheDefaultSoundOfItsType() {
        // Row positions follow ScreenTest.ALL_ROWS: 0 is Tone A, 1 is Tone E and 2 is Single,
        // which gives the file names checked below.
        pick(0, RINGTONE);
        pick(1, NOTIFICATION);
        pick(2, ALARM);
        assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), recorder.actions());
        Uri ringtone = defaultSound(host.app, RingtoneManager.TYPE_RINGTONE);
        Uri notification = defaultSound(host.app, RingtoneManager.TYPE_NOTIFICATION);
        Uri alarm = defaultSound(host.app, RingtoneManager.TYPE_ALARM);
        assertNotNull(ringtone);
        assertNotNull(notification);
        assertNotNull(alarm);
        assertEquals("tone_a.wav", displayName(ringtone));
        assertEquals("tone_e.wav", displayName(notification));
        assertEquals("single.mp3", displayName(alarm));
    }

    @Test
    public void withoutWriteSettingsTheSystemScreenIsAskedFirst() {
        allowWriteSettings(false);
        pick(1, NOTIFICATION);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        // Only peeks here. The same intent is taken again below to deliver the result.
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).peekNextStartedActivityForResult().intent.getAction());
        // Access is turned on before the result comes back, so the activity's retry after the
        // settings screen can succeed.
        allowWriteSettings(true);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        host.settle();
        assertEquals(Arrays.asList("RINGTONE_SET"), recorder.actions());
        assertNotNull(defaultSound(host.app, RingtoneManager.TYPE_NOTIFICATION));

        // Refusing leaves nothing to set on a later return.
        allowWriteSettings(false);
        pick(1, ALARM);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.settle();
        allowWriteSettings(true);
        // The result is delivered by hand. The count staying at 1 and the alarm staying unset show
        // that nothing was kept pending from the refused pick.
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        host.settle();
        assertEquals(1, recorder.intents.size());
        assertNull(defaultSound(host.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void withoutStoragePermissionItIsAskedForWithItsRationale() {
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pick(0, ALARM);
        // The storage request is made right away, with no dialog, because no rationale is due yet.
        assertEquals(ALARM, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(ALARM, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle();
        assertEquals(Arrays.asList("RINGTONE_SET"), recorder.actions());

        // Once a rationale is due, a dialog comes before the request. The request is made only
        // after its positive button is pressed.
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        pick(1, NOTIFICATION);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals(NOTIFICATION, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(NOTIFICATION, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        host.settle();
        // The denied request adds no broadcast to the single one from the first grant.
        assertEquals(1, recorder.intents.size());
    }

    @Test
    public void liveStreamsAndRingtonesWithoutTelephonyAreRefused() {
        // Row 3 is the live stream. It is refused before any permission check.
        pick(3, ALARM);
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());

        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pick(0, RINGTONE);
        TelephonyManager telephony = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        // The phone type is changed between the pending request and its grant, so the telephony
        // check runs on the grant path.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        activity.onRequestPermissionsResult(RINGTONE, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The toast is asserted before settling, because it is shown directly inside
        // onRequestPermissionsResult.
        assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());
        host.settle();
        assertTrue(recorder.intents.isEmpty());
    }

    @Test
    public void aCopyThatFailsSendsError() {
        // With Media.down set, setting Single as the notification sound yields only an ERROR
        // broadcast.
        Media.down = true;
        pick(2, NOTIFICATION);
        assertEquals(Arrays.asList("ERROR"), recorder.actions());
    }
}
