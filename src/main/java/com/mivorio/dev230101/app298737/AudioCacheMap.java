package com.mivorio.dev230101.app298737;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache entries by key (a track's uri), least recently used first. Past the capacity the least
 * recently used entry is dropped, unless it is downloaded, and its file is deleted. The methods
 * are synchronized because CacheSyncTask and the saver use a map off the main thread.
 */
public class AudioCacheMap {

    public interface FileDeleteListener {
        void onFileDeleted(String key, String filePath, boolean success);
    }

    /**
     * Stands for no map: AudioCacheService.onCreate replaces it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Folder of the cached files, shared by every map. AudioCacheService sets it in onCreate.
     */
    static String cacheDirectory = "";

    FileDeleteListener deleteListener;
    CacheOperations.CacheStatusListener statusListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, FileDeleteListener listener) {
        deleteListener = listener;
        // Access order, so the eldest entry is the least recently used one
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity || eldest.getValue().downloaded) {
                    return false;
                }
                File file = new File(cacheDirectory, eldest.getValue().fileName);
                if (eldest.getValue().fileName.length() > 0 && file.exists()) {
                    boolean success = file.delete();
                    if (deleteListener != null) {
                        deleteListener.onFileDeleted(eldest.getKey(), file.getPath(), success);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Returns the entry for key, adding a new one when there is none.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Adds every entry of other. An entry of other replaces one with the same key here.
     */
    synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    synchronized CacheItem.CacheStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    synchronized void setStatus(String key, CacheItem.CacheStatus status) {
        item(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    /**
     * A protected entry is one whose file is kept: its downloaded flag.
     */
    synchronized void setProtected(String key, boolean _protected) {
        item(key).downloaded = _protected;
    }

    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    /**
     * The file's path in the cache directory, or empty when the entry has no file name.
     */
    synchronized String getFilePath(String key) {
        String fileName = getFileName(key);
        return fileName.length() > 0 ? new File(cacheDirectory, fileName).getPath() : "";
    }

    synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    synchronized void setFileName(String key, String fileName) {
        item(key).fileName = fileName;
    }

    String getCacheDirectory() {
        return cacheDirectory;
    }

    /**
     * The key's hash keeps names apart for files of the same name at different addresses.
     */
    String generateFileName(String key) {
        return Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
    }

    synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    synchronized void setProgress(String key, int progress, CacheItem.CacheStatus status) {
        item(key).progress = progress;
        setStatus(key, status);
    }

    /**
     * Writes the app file fileName as a JSON object that maps each key to its fileName, status
     * and downloaded flag, least recently used first.
     */
    synchronized void write(Context context, String fileName) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            JSONObject item = new JSONObject();
            item.put("fileName", entry.getValue().fileName);
            item.put("status", entry.getValue().status.name());
            item.put("downloaded", entry.getValue().downloaded);
            json.put(entry.getKey(), item);
        }
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(json.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Reads a map that write stored. Throws FileNotFoundException when the file is missing.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(fileName);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }

        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject entry = json.getJSONObject(key);
            CacheItem item = map.item(key);
            item.fileName = entry.getString("fileName");
            item.status = CacheItem.CacheStatus.valueOf(entry.getString("status"));
            item.downloaded = entry.getBoolean("downloaded");
        }
        return map;
    }
}
