/*
 * Runs on the IntentService worker thread, one request at a time, so reading the file never blocks
 * the main thread. The map is registered before LOADED is sent, so a receiver of LOADED can fetch
 * it with AudioCacheService.getCacheMap under FILENAME.
 */
package com.mivorio.dev230101.app298737;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME and registers the map with AudioCacheService.putCacheMap under that
 * name. The outcome is broadcast as LOADED, FILE_NOT_FOUND or ERROR, with FILENAME and the
 * MERGE_AND_DELETE flag of the request.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev230101.app298737.extra.FILENAME");

        Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // putCacheMap is reached only after a successful read, so a missing or unparsable file
            // registers nothing.
            AudioCacheService.putCacheMap(fileName, AudioCacheMap.read(this, fileName));
            broadcast.setAction("com.mivorio.dev230101.app298737.AudioCacheLoader.broadcast.LOADED");
        } catch (FileNotFoundException e) {
            broadcast.setAction("com.mivorio.dev230101.app298737.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            broadcast.setAction("com.mivorio.dev230101.app298737.AudioCacheLoader.broadcast.ERROR");
        }
        broadcast.putExtra("com.mivorio.dev230101.app298737.extra.FILENAME", fileName);
        // The request's flag is echoed back, false when absent, so the receiver can decide what to
        // do with the map.
        broadcast.putExtra("com.mivorio.dev230101.app298737.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev230101.app298737.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
