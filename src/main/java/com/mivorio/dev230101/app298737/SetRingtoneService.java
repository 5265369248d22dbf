package com.mivorio.dev230101.app298737;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Copies a track's asset to the public folder of its sound type, registers it with the media
 * store and makes it the default ringtone, notification sound or alarm sound. The outcome is
 * broadcast as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * RINGTONE_TYPE is one of RingtoneManager's TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and
     * TYPE_ALARM (4).
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev230101.app298737.SetRingtoneService.AUDIO_ITEM");
        String assetFolder = intent.getStringExtra("com.mivorio.dev230101.app298737.SetRingtoneService.AUDIO_FOLDER");
        int ringtoneType = intent.getIntExtra("com.mivorio.dev230101.app298737.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            String directoryType;
            switch(ringtoneType) {
                case RingtoneManager.TYPE_NOTIFICATION:
                    directoryType = Environment.DIRECTORY_NOTIFICATIONS;
                    break;
                case RingtoneManager.TYPE_ALARM:
                    directoryType = Environment.DIRECTORY_ALARMS;
                    break;
                default:
                    directoryType = Environment.DIRECTORY_RINGTONES;
                    break;
            }
            // Combine the playlist folder and the filename, as the track info dialog does. The
            // asset is opened first, so a missing one registers nothing.
            String assetName = assetFolder != null && assetFolder.length() > 0 ? assetFolder + "/" + audioItem.uri : audioItem.uri;
            InputStream in = getAssets().open(assetName);
            Uri soundUri;
            try {
                String fileName = new File(audioItem.uri).getName();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.TITLE, audioItem.title != null ? audioItem.title : fileName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(fileName));
                values.put(MediaStore.Audio.Media.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.Media.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
                values.put(MediaStore.Audio.Media.IS_MUSIC, false);

                OutputStream out;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Since Android 10 an app can't give the path (DATA): the media store places
                    // the file in the public folder named by RELATIVE_PATH, and the app writes it
                    // through the store.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryType);
                    soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    if(soundUri == null) {
                        throw new IOException(fileName);
                    }
                    out = getContentResolver().openOutputStream(soundUri);
                }
                else {
                    File directory = Environment.getExternalStoragePublicDirectory(directoryType);
                    directory.mkdirs();
                    File soundFile = new File(directory, fileName);
                    String path = soundFile.getAbsolutePath();
                    values.put(MediaStore.MediaColumns.DATA, path);

                    // An entry from an earlier copy of the same file is replaced
                    getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
                    soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    if(soundUri == null) {
                        throw new IOException(path);
                    }
                    out = new FileOutputStream(soundFile);
                }

                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                }
                finally {
                    out.close();
                }
            }
            finally {
                in.close();
            }

            RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, soundUri);
            broadcast.setAction("com.mivorio.dev230101.app298737.SetRingtoneService.RINGTONE_SET");
        }
        catch(IOException | SecurityException e) {
            // SecurityException comes from the media store or settings without their permission
            e.printStackTrace();
            broadcast.setAction("com.mivorio.dev230101.app298737.SetRingtoneService.ERROR");
            broadcast.putExtra("com.mivorio.dev230101.app298737.extra.ERROR_MESSAGE", getString(R.string.unable_to_set_sound, e.getMessage()));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
