package com.mivorio.dev230101.app298737;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Setting a track as ringtone, notification sound or alarm sound (issue 8): context menu groups 1
 * to 3, the permission flows, and SetRingtoneService run as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String X = "com.mivorio.dev230101.app298737.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private final List<Intent> broadcasts = new ArrayList<>();
    private Audio33107 activity;

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host.bind(SoundboardService.class, "com.mivorio.dev230101.app298737.soundboard.action.START");
        host.bind(AudioCacheService.class);
        activity = Robolectric.buildActivity(Audio33107.class).setup().get();
        host.run();
        IntentFilter filter = new IntentFilter(X + "RINGTONE_SET");
        filter.addAction(X + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private void select(int group, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    private void setCanWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void clickPositive(String message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ServiceHost.idleMain();
    }

    /** Runs the started service; the new default of the type is the asset, filed in the folder. */
    private void assertSoundSet(String folder, int type, String flag, String asset) throws Exception {
        host.run();
        ServiceHost.idleMain();
        assertEquals(X + "RINGTONE_SET", broadcasts.get(broadcasts.size() - 1).getAction());
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        System.out.println("DBG " + broadcasts.size() + " " + uri + " " + Settings.System.getString(app.getContentResolver(), "alarm_alert"));
        try (InputStream expected = app.getAssets().open("Audio33107/playlist_0/" + asset);
                InputStream stored = app.getContentResolver().openInputStream(uri);
                Cursor cursor = app.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.RELATIVE_PATH, flag}, null, null, null)) {
            assertArrayEquals(expected.readAllBytes(), stored.readAllBytes());
            assertTrue(cursor.moveToFirst());
            assertEquals(folder, cursor.getString(0).replace("/", ""));
            assertEquals(1, cursor.getInt(1));
        }
    }

    @Test
    public void ringtoneAsksForWriteSettingsThenResumes() throws Exception {
        setCanWriteSettings(false);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        select(1, 0);
        clickPositive(activity.getString(R.string.write_settings_permission_request));
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.mivorio.dev230101.app298737", settings.intent.getDataString());

        setCanWriteSettings(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertSoundSet(Environment.DIRECTORY_RINGTONES, RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.Media.IS_RINGTONE, "tone_1.wav");
    }

    @Test
    public void storagePermissionRationaleOrRequestThenResumes() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        select(2, 1);
        clickPositive(activity.getString(R.string.file_save_permission_request));
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertSoundSet(Environment.DIRECTORY_NOTIFICATIONS, RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.Media.IS_NOTIFICATION, "tone_2.wav");

        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        select(3, 2);
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertSoundSet(Environment.DIRECTORY_ALARMS, RingtoneManager.TYPE_ALARM, MediaStore.Audio.Media.IS_ALARM, "tone_3.wav");
    }

    @Test
    public void liveStreamNoStorageOrNoTelephonyGiveToasts() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        playlist.getItem(0).trackType = AudioItem.TrackType.LIVE;
        select(3, 0);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());

        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(1, 1);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(2, 1);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        host.run();
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void missingAssetBroadcastsError() {
        AudioItem item = new AudioItem();
        item.uri = "missing.wav";
        host.deliver(new Intent(app, SetRingtoneService.class).putExtra(X + "AUDIO_ITEM", item)
                .putExtra(X + "AUDIO_FOLDER", "Audio33107/playlist_0").putExtra(X + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
        ServiceHost.idleMain();
        assertEquals(X + "ERROR", broadcasts.get(0).getAction());
        assertTrue(broadcasts.get(0).getStringExtra("com.mivorio.dev230101.app298737.extra.ERROR_MESSAGE").contains("missing.wav"));
    }
}
