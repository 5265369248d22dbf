/*
 * Sets a track as ringtone, notification or alarm sound through the screen's context menu, then
 * checks the stored media row and its bytes. Services are bound and the activity is set up before
 * each test, and a local receiver counts RINGTONE_SET broadcasts. The dialog and permission
 * helpers stand in for the user's answers on system screens. assertSoundSet then delivers the
 * pending intents and compares the default sound for a RingtoneManager type (1, 2 or 4) with the
 * bundled asset. The last test shows three conditions that end in a toast without starting any
 * intent.
 */
package com.mivorio.dev230101.app298737;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;

/** Ringtone, notification and alarm sound through context menu groups 1 to 3. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Prefix of the ringtone service's broadcast actions.
     */
    private static final String X = "com.mivorio.dev230101.app298737.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    /**
     * Incremented by the receiver for each RINGTONE_SET broadcast.
     */
    private int soundsSet;
    private Audio33107 activity;

    @Before
    public void setUp() {
        // Storage starts mounted so that setting a sound can succeed; the last test unmounts it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host.bind(SoundboardService.class, "com.mivorio.dev230101.app298737.soundboard.action.START");
        host.bind(AudioCacheService.class);
        activity = Robolectric.buildActivity(Audio33107.class).setup().get();
        host.run();
        // The receiver's filter has the default category, so broadcasts sent with that category
        // are counted.
        IntentFilter filter = new IntentFilter(X + "RINGTONE_SET");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                soundsSet++;
            }
        }, filter);
    }

    private void select(int group, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    /**
     * Moves the app op behind WRITE_SETTINGS between allowed and errored.
     */
    private void setCanWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void clickPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServiceHost.idleMain();
    }

    /** The user grants the storage permission on the system's screen. */
    private void grantRequestedPermission(int requestCode) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // The result extras have the shape of the system's permission answer, so the activity
        // treats the request as granted.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {WRITE_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {PackageManager.PERMISSION_GRANTED}));
    }

    private void assertSoundSet(String folder, int type, String flag, String asset) throws Exception {
        int set = soundsSet;
        // Delivers the intents that the menu choice started; exactly one RINGTONE_SET must follow.
        host.run();
        assertEquals(set + 1, soundsSet);
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        try (InputStream expected = app.getAssets().open("Audio33107/playlist_0/" + asset);
                InputStream stored = app.getContentResolver().openInputStream(uri);
                Cursor cursor = app.getContentResolver().query(uri, new String[] {"relative_path", flag}, null, null, null)) {
            assertArrayEquals(expected.readAllBytes(), stored.readAllBytes());
            assertTrue(cursor.moveToFirst());
            // Slashes are removed, so "Ringtones/" compares equal to "Ringtones".
            assertEquals(folder, cursor.getString(0).replace("/", ""));
            assertEquals(1, cursor.getInt(1));
        }
    }

    @Test
    public void ringtoneAsksForWriteSettingsThenResumes() throws Exception {
        // Without WRITE_SETTINGS, the menu choice first shows a dialog whose positive button opens
        // the settings screen for this package.
        setCanWriteSettings(false);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        select(1, 0);
        clickPositive();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("package:com.mivorio.dev230101.app298737", settings.intent.getDataString());

        // The op is granted before the result comes back, so the screen resumes and sets the
        // sound.
        setCanWriteSettings(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertSoundSet("Ringtones", 1, "is_ringtone", "tone_1.wav");
    }

    @Test
    public void storagePermissionRationaleOrRequestThenResumes() throws Exception {
        // With a rationale due, a dialog comes before the request, and the request code equals the
        // menu group, 2.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        select(2, 1);
        clickPositive();
        grantRequestedPermission(2);
        assertSoundSet("Notifications", 2, "is_notification", "tone_2.wav");

        // Without a rationale, group 3 requests the permission directly, so no dialog is clicked.
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, false);
        select(3, 2);
        grantRequestedPermission(3);
        assertSoundSet("Alarms", 4, "is_alarm", "tone_3.wav");
    }

    @Test
    public void liveStreamNoStorageOrNoTelephonyGiveToasts() {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        ((Playlist) ReflectionHelpers.getField(activity, "playlist")).getItem(0).trackType = AudioItem.TrackType.LIVE;
        select(3, 0);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());

        // A device with no phone gets a toast instead of a ringtone.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(1, 1);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(2, 1);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        // None of the three refusals started an intent.
        assertEquals(0, host.run());
    }
}
