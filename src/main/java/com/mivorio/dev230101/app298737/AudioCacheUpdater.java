package com.mivorio.dev230101.app298737;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download in a cache file other than the current one: it
 * reads AUDIO_CACHE_FILENAME (a missing file gives an empty map), marks KEY downloaded with its
 * file at PATH, and writes the file back. SAVED or ERROR is broadcast with the request's extras,
 * KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT among them.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.enterForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.mivorio.dev230101.app298737.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.mivorio.dev230101.app298737.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev230101.app298737.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev230101.app298737.extra.PATH");

        Intent broadcast = new Intent("com.mivorio.dev230101.app298737.AudioCacheUpdater.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent.getExtras());
        try {
            AudioCacheMap cacheMap;
            try {
                cacheMap = AudioCacheMap.read(this, fileName);
            } catch (FileNotFoundException e) {
                cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            // Entries hold the file's name; the folder is the shared cache directory
            cacheMap.setFileName(key, new File(path).getName());
            cacheMap.setProtected(key, true);
            cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            cacheMap.write(this, fileName);
            broadcast.setAction("com.mivorio.dev230101.app298737.AudioCacheUpdater.broadcast.SAVED");
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
