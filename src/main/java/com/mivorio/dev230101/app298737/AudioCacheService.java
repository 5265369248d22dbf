/*
 * Runs an Android service that keeps a keyed map of cached audio files, starts their downloads
 * through FileDownloader, and loads or saves the map through the AudioCacheLoader and
 * AudioCacheSaver services. Four inner receivers take the results those services send over
 * LocalBroadcastManager, update the shared state (cacheMap, currentFileName, loadingFileName,
 * savingFileName, pendingUrls, activeDownloads and the change and save timestamps) and
 * re-broadcast them as AudioCache actions. A static registry (cacheMaps) holds maps by file name
 * and is how this service hands maps to the saver and receives them back from the loader. onCreate
 * must run first, since it sets the broadcast manager, the cache directory and the receivers that
 * the later calls rely on. Once activeDownloads drops to zero, the map is saved if it changed, and
 * the service leaves the foreground.
 */
package com.mivorio.dev230101.app298737;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works as both a bound service (through LocalBinder) and a started one (through onStartCommand
 * actions). The CacheOperations methods pass through to the current cacheMap and return empty
 * defaults once onDestroy has cleared it.
 */
public class AudioCacheService extends Service implements CacheOperations {

    /**
     * Handles save results only for the name held in savingFileName. After any of the three
     * outcomes it clears that name and starts the load held in pendingSaveName, if one was queued
     * behind the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev230101.app298737.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev230101.app298737.extra.FILENAME");
                // The name must equal savingFileName, so results of saves this instance did not
                // start, or of a save whose name onDestroy cleared, are ignored.
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Only a successful save moves lastSaveTime forward; with a change at 1000 ms
                    // and this save at 1500 ms, isChangedSinceSave gives false until the next
                    // change.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    // startSaving refuses a name equal to savingFileName, so clearing it here lets
                    // the same file be saved again.
                    savingFileName = "";
                    if (pendingSaveName != null && pendingSaveName.length() > 0) {
                        startLoading(pendingSaveName);
                        pendingSaveName = "";
                    }
                }
            } else if ("com.mivorio.dev230101.app298737.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev230101.app298737.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingSaveName != null && pendingSaveName.length() > 0) {
                        startLoading(pendingSaveName);
                        pendingSaveName = "";
                    }
                }
            } else if ("com.mivorio.dev230101.app298737.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev230101.app298737.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingSaveName != null && pendingSaveName.length() > 0) {
                        startLoading(pendingSaveName);
                        pendingSaveName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A plain load of the current file installs its map. A load flagged
     * MERGE_AND_DELETE folds the loaded file into the current map, then removes that file and its
     * registry entry.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev230101.app298737.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev230101.app298737.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // MERGE_AND_DELETE defaults to false, so loader results without the extra take
                    // the plain-load branch.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev230101.app298737.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Merge the loaded map into the current one, then remove the loaded file
                        boolean async = false;
                        // Merging the current file into itself is skipped; async then stays false,
                        // and no LOADED broadcast is sent.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            // The loaded map is taken from the static registry under fileName; if
                            // no map is registered there, nothing is merged or deleted.
                            AudioCacheMap loadingCacheMap = getCacheMap(fileName);
                            if (loadingCacheMap != null) {
                                if (loadingCacheMap != null) {
                                    loadingCacheMap.deleteListener = deleteCallback;
                                    loadingCacheMap.statusListener = statusCallback;
                                    // mergeFrom is called on the loaded map with the current map
                                    // as argument. The loaded map then becomes cacheMap and is
                                    // registered under currentFileName, so the next save of the
                                    // current file writes the merged result.
                                    if (loadingCacheMap != cacheMap && cacheMap != null) {
                                        loadingCacheMap.mergeFrom(cacheMap);
                                    }
                                    cacheMap = loadingCacheMap;
                                    putCacheMap(currentFileName, cacheMap);
                                }
                                // getFileStreamPath resolves fileName inside the app's private
                                // files directory. The delete runs as a FileDeleteTask, and its
                                // outcome is ignored.
                                String path = getFileStreamPath(fileName).getAbsolutePath();
                                if (getFileStreamPath(fileName).exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public final void onDeleteResult(boolean deleted) {
                                            // The outcome of removing the merged file is not used
                                        }
                                    }).execute(path);
                                }
                                // The prefs flag makes isMarkedNotFound report true for this name
                                // from now on, and dropping the registry entry stops getCacheMap
                                // from returning the merged map under its old name.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                                async = true;
                            }
                        }
                        // Stamping lastChangeTime makes isChangedSinceSave true, so the merged map
                        // is written on the next saveIfChanged.
                        if (async) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // setCurrentFile with overlayCurrent true picks up the map the loader
                        // registered under fileName and merges the in-memory map into it. If no
                        // map is registered, it makes an empty one, and its startLoading call is
                        // skipped because loadingFileName still equals fileName until the line
                        // below clears it.
                        if (fileName.equals(currentFileName)) {
                            setCurrentFile(fileName, true);
                            if (fileName.equals(pendingSaveName)) {
                                // A queued load of the same name is now satisfied, so it is
                                // dropped instead of being started after the next save.
                                pendingSaveName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        } else if (fileName.equals(loadingFileName)) {
                            // Another file's map stays registered for a later setCurrentFile;
                            // its load is over, so a later load of that name may start.
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev230101.app298737.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev230101.app298737.extra.FILENAME");
                // Only the load this service is tracking is reported, so a cancel for any other
                // name is ignored.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev230101.app298737.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev230101.app298737.extra.FILENAME");
                // For a merge load, a missing file is recorded silently in the prefs flag; for a
                // tracked plain load it is reported as an error, and the tracking name is cleared.
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev230101.app298737.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev230101.app298737.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev230101.app298737.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev230101.app298737.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without a broadcast, and loadingFileName is
                // left unchanged.
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Receives AudioCacheUpdater results for downloads recorded in another cache file. Only keys
     * in pendingUrls lower activeDownloads. A SAVED result is broadcast as DOWNLOADED unless the
     * current map holds the key, whose DOWNLOADED FileDownloaderReceiver has already sent.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev230101.app298737.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev230101.app298737.extra.KEY");
                if (key != null && key.length() > 0) {
                    String toPath = intent.getStringExtra("com.mivorio.dev230101.app298737.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev230101.app298737.extra.AUTOPLAY", false);
                    // The autoplay PendingIntent is sent before any bookkeeping; a
                    // CanceledException only means its target has gone away, and processing goes
                    // on.
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev230101.app298737.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // The autoplay target is no longer available
                            }
                        }
                    }

                    if (isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(key, toPath);

                        // Each ended download lowers the counter by one. At zero or below it is
                        // clamped to 0, the map is saved if it changed, and the foreground
                        // notification is removed, so surplus terminal events cannot push it
                        // negative.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else if (!hasItem(key)) {
                        // A key that the current map holds was reported when its download ended
                        broadcastDownloaded(key, toPath);
                    }
                }
            } else if ("com.mivorio.dev230101.app298737.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev230101.app298737.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev230101.app298737.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev230101.app298737.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader events. An event counts for this service when its
     * AUDIO_CACHE_FILENAME equals currentFileName, or when the current map already holds its key.
     * The action checks are separate ifs, but an intent has one action, so at most one block runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String audioCacheFileName = intent.getStringExtra("com.mivorio.dev230101.app298737.extra.AUDIO_CACHE_FILENAME");
            // downloadWithOptions stamps currentFileName into this extra, so the test is true for
            // downloads started while the same file was current; a missing extra gives false.
            boolean belongsToCurrentInstance = audioCacheFileName != null && audioCacheFileName.equals(currentFileName);

            if ("com.mivorio.dev230101.app298737.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev230101.app298737.extra.FROM_URI");
                if (key != null && key.length() > 0 && (belongsToCurrentInstance || cacheMap.hasItem(key))) {
                    String toPath = intent.getStringExtra("com.mivorio.dev230101.app298737.extra.TO_PATH");
                    // The status is recorded in the current map before the DOWNLOADING broadcast
                    // goes out, so listeners that query the service on that broadcast see the new
                    // status.
                    cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);

                    // Registering the key as pending makes a later downloadWithOptions return
                    // early, and lets the terminal events of this key lower activeDownloads.
                    addPendingUrl(key);

                    broadcastDownloading(key, toPath);
                }
            }

            if ("com.mivorio.dev230101.app298737.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev230101.app298737.extra.FROM_URI");
                if (key != null && key.length() > 0 && (belongsToCurrentInstance || cacheMap.hasItem(key))) {
                    String toPath = intent.getStringExtra("com.mivorio.dev230101.app298737.extra.TO_PATH");
                    // A finished download is marked protected in the map (the same flag
                    // setDownloaded writes) and given the DOWNLOADED status.
                    cacheMap.setProtected(key, true);
                    cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev230101.app298737.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev230101.app298737.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // The autoplay target is no longer available
                            }
                        }
                    }

                    // This is computed before the key is removed from pendingUrls, because
                    // isPending would be false afterwards and the counter would not be lowered.
                    boolean countActive = belongsToCurrentInstance || isPending(key);

                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    broadcastDownloaded(key, toPath);

                    if (countActive) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // Downloads started for another cache file are recorded by the updater service
                if (!belongsToCurrentInstance) {
                    String toPath = intent.getStringExtra("com.mivorio.dev230101.app298737.extra.TO_PATH");
                    if (audioCacheFileName != null && !audioCacheFileName.isEmpty() &&
                        key != null && !key.isEmpty() &&
                        toPath != null && !toPath.isEmpty()) {

                        // The updater gets every extra of the downloader event, with the cache
                        // file name, key and path set explicitly. It is started as a foreground
                        // service, so it can run while this service is in the background.
                        Intent updaterIntent = new Intent("com.mivorio.dev230101.app298737.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.mivorio.dev230101.app298737.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                        updaterIntent.putExtra("com.mivorio.dev230101.app298737.extra.KEY", key);
                        updaterIntent.putExtra("com.mivorio.dev230101.app298737.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }

            if ("com.mivorio.dev230101.app298737.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev230101.app298737.extra.FROM_URI");
                // Progress is shown only for downloads accepted by the same ownership test as the
                // other events; nothing in the map changes.
                if (key != null && key.length() > 0 && (belongsToCurrentInstance || cacheMap.hasItem(key))) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev230101.app298737.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev230101.app298737.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.mivorio.dev230101.app298737.extra.TO_PATH");

                    // Last path segment, or the whole path when it has no separator
                    String fileName = "";
                    if (toPath != null) {
                        fileName = toPath;
                        // For example, "/data/cache/audio/x.mp3" gives "x.mp3", and
                        // "C:\\tmp\\y.mp3" (no '/') gives "y.mp3". A path with neither separator,
                        // such as "song", stays "song", and a null path leaves the text empty.
                        final int ind = toPath.lastIndexOf('/');
                        if (ind >= 0) {
                            fileName = toPath.substring(ind + 1);
                        } else {
                            final int ind2 = toPath.lastIndexOf('\\');
                            if (ind2 >= 0) {
                                fileName = toPath.substring(ind2 + 1);
                            }
                        }
                    }

                    // The builder is shared, so the content text and progress set here stay on it
                    // until the next setContentText or setProgress call.
                    final Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();

                    // The notification id is the same one startForeground uses, so each update
                    // replaces the foreground notification instead of adding another.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.mivorio.dev230101.app298737.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev230101.app298737.extra.FROM_URI");
                if (key != null && key.length() > 0 && (belongsToCurrentInstance || cacheMap.hasItem(key))) {
                    // Any accepted cancel updates the status, but only a download owned by the
                    // current file, or one still pending, lowers activeDownloads.
                    cacheMap.setStatus(key, CacheItem.CacheStatus.CANCELLED);
                    if (belongsToCurrentInstance || isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.mivorio.dev230101.app298737.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev230101.app298737.extra.FROM_URI");
                if (key != null && key.length() > 0 && (belongsToCurrentInstance || cacheMap.hasItem(key))) {
                    cacheMap.setStatus(key, CacheItem.CacheStatus.ERROR);
                    // A non-empty ERROR_MESSAGE is sent in the FILE extra of the AudioCache ERROR
                    // broadcast; otherwise broadcastError sends that extra empty.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev230101.app298737.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev230101.app298737.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev230101.app298737.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        broadcastError();
                    }
                    // The counter follows the same ownership rule as CANCELLED, so errors of
                    // downloads never counted here leave activeDownloads alone.
                    if (belongsToCurrentInstance || isPending(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Names the cache file whose map is cacheMap. It stays empty until setCurrentFile runs, and it
     * is package-visible for other classes in the package.
     */
    String currentFileName = "";

    /**
     * Attached to each map this service makes current, it turns deletion reports into DELETED
     * broadcasts, or into ERROR broadcasts with the unable_to_delete_file text.
     */
    private AudioCacheMap.FileDeleteListener deleteCallback = new AudioCacheMap.FileDeleteListener() {
        @Override
        public final void onFileDeleted(String key, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(key, filePath);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * The initial map is built from defaultCacheSize with deleteCallback. onCreate adds
     * statusCallback to it, or replaces it if it is null or AudioCacheMap.EMPTY.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);

    /**
     * Set in onCreate; every broadcast helper and receiver registration relies on it.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Counts downloads started by startForegroundNotification that have not yet reported an end.
     * It goes back to 0 at the point where the service leaves the foreground.
     */
    private int activeDownloads;
    private long lastSaveTime;
    /**
     * Compared with lastSaveTime in isChangedSinceSave; both hold System.currentTimeMillis values
     * and start at 0, so the map counts as unchanged before its first change.
     */
    private long lastChangeTime;

    /**
     * Holds keys of downloads in progress. It is reset to null whenever it empties, so a null
     * check alone means "none pending".
     */
    private Set<String> pendingUrls;

    private CacheOperations.CacheStatusListener statusListener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Holds the name of the load in progress ("" when none) and blocks a second start of the same
     * load in startLoading.
     */
    private String loadingFileName;
    /**
     * Holds the name of the save in progress ("" when none), so startSaving and closeCache can
     * tell which file the saver holds.
     */
    private String savingFileName;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Names a load that waits for the current save to finish. The saver receiver starts it, and
     * startLoading or a matching LOADED result clears it.
     */
    private String pendingSaveName = "";

    /**
     * Used for every map this service creates, in the field initializer, in onCreate and in
     * setCurrentFile.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Each broadcast helper sends through the local broadcast manager with CATEGORY_DEFAULT, so
     * receivers need that category in their filters.
     */
    final void broadcastLoaded(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev230101.app298737.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev230101.app298737.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastSaved(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev230101.app298737.AudioCache.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev230101.app298737.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastCancelled(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev230101.app298737.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev230101.app298737.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The FILE extra is included empty, so listeners read the same extra as from
     * broadcastErrorMessage.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev230101.app298737.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev230101.app298737.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * deleteCallback and deleteCachedFile pass the cache key as the first argument, so FILE holds
     * that key next to the message.
     */
    final void broadcastErrorMessage(String filePath, String errorMessage) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev230101.app298737.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev230101.app298737.extra.ERROR_MESSAGE", errorMessage);
        broadcast.putExtra("com.mivorio.dev230101.app298737.extra.FILE", filePath);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String key, String filePath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev230101.app298737.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev230101.app298737.extra.FROM_URI", key);
        broadcast.putExtra("com.mivorio.dev230101.app298737.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastDownloading(String key, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev230101.app298737.AudioCache.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev230101.app298737.extra.FROM_URI", key);
        broadcast.putExtra("com.mivorio.dev230101.app298737.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDownloaded(String key, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev230101.app298737.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev230101.app298737.extra.FROM_URI", key);
        broadcast.putExtra("com.mivorio.dev230101.app298737.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sent by downloadWithOptions when a cached file still exists on disk, in place of starting a
     * download.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev230101.app298737.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev230101.app298737.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev230101.app298737.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Each call raises activeDownloads and calls startForeground again with the same id, so
     * repeated downloads share one notification.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * This writes the current file only; startSaving ignores the call when currentFileName is
     * empty or that file is already being saved.
     */
    private void saveIfChanged() {
        if (isChangedSinceSave()) {
            startSaving(currentFileName, cacheMap);
        }
    }

    private boolean isChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * A static registry shared by every instance of the service. ConcurrentHashMap rejects null
     * keys and values, so putCacheMap turns a null value into a removal and drops empty names.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null value removes the entry, which is how closeCache unregisters a map; the registry is
     * created on the first put.
     */
    public static void putCacheMap(String fileName, AudioCacheMap value) {
        if (fileName == null || fileName.length() == 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null) {
            if (value != null) {
                cacheMaps.put(fileName, value);
            } else {
                cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the first put, or for an unregistered name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName == null || fileName.length() == 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(fileName);
    }

    /**
     * Reads the flag from the prefs file named after this class's simple name, under "notfound_"
     * plus the file name, and defaults to false.
     */
    static boolean isMarkedNotFound(Context context, String fileName) {
        if (fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        return false;
    }

    /**
     * The flag is written with apply, which commits asynchronously; a read right afterwards
     * through the same SharedPreferences already returns true.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() == 0) {
            return;
        }
        final SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        final SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }

        editor.putBoolean("notfound_" + fileName, true);
        editor.apply();
    }

    /**
     * Built once and reused. It targets the "audio_cache" channel that onCreate creates on Android
     * O and later; setOnlyAlertOnce keeps the frequent progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder around this service, so bound clients call the public
        // methods directly.
        return new LocalBinder<>(this);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind when a client binds again after all clients
        // have unbound.
        return true;
    }

    /**
     * Sets up the broadcast manager, the notification channel, the static cache directory, the
     * current map's listener and the four receivers, in that order. Receivers are registered once
     * per instance, and the load and save guard names are reset with them.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel audio_cache_channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            // The channel is low importance, hidden on the lock screen and has no badge, lights or
            // vibration.
            audio_cache_channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audio_cache_channel.setShowBadge(false);
            audio_cache_channel.enableLights(false);
            audio_cache_channel.enableVibration(false);

            notificationManager.createNotificationChannel(audio_cache_channel);
        }

        // Downloads go to the external cache folder, or to the internal one without external
        // storage.
        File cacheDir = getExternalCacheDir();
        // AudioCacheMap.cacheDirectory is static, so setting it here fixes the folder every map
        // uses when it creates download paths.
        AudioCacheMap.cacheDirectory = new File(cacheDir != null ? cacheDir : getCacheDir(), "audio").getPath();
        // NetworkChecker gets the application context, not this service, for its availability
        // checks in downloadWithOptions and deleteCachedFile.
        NetworkChecker.context = getApplicationContext();

        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }
        // Attaching statusCallback here means status changes of the initial map stamp
        // lastChangeTime and are broadcast.
        cacheMap.statusListener = statusCallback;

        if (downloaderReceiver == null) {
            // The filters carry CATEGORY_DEFAULT because the intents they match must carry it too.
            final IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app298737.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev230101.app298737.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev230101.app298737.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev230101.app298737.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev230101.app298737.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app298737.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev230101.app298737.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev230101.app298737.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app298737.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev230101.app298737.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev230101.app298737.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev230101.app298737.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev230101.app298737.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev230101.app298737.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev230101.app298737.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Unregisters every receiver first, so no late result touches the state being torn down; it
     * then saves if needed, detaches the listeners and drops the map.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFileName before the saveIfChanged below keeps a save still running
            // under the same name from blocking this final save.
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // startSaving registers cacheMap under currentFileName before cacheMap is set to null, so
        // the saver can still read the map from the registry.
        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // Afterwards the CacheOperations accessors return their empty defaults, and the setters do
        // nothing.
        cacheMap = null;

        super.onDestroy();
    }

    /**
     * Each status report stamps lastChangeTime, so a later saveIfChanged writes the map. It
     * broadcasts STATUS_CHANGE with the enum name in STATUS and the key in FILE, then forwards to
     * statusListener when one is set.
     */
    private CacheOperations.CacheStatusListener statusCallback = new CacheOperations.CacheStatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();

            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev230101.app298737.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.mivorio.dev230101.app298737.extra.STATUS", status.name());
            broadcast.putExtra("com.mivorio.dev230101.app298737.extra.FILE", key);
            broadcastManager.sendBroadcast(broadcast);

            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The action is matched with equals on the incoming string; a START intent only makes sure
        // the service is running.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev230101.app298737.AudioCache.action.START")) {
            // Starting the service is all this action does
        } else if (action.equals("com.mivorio.dev230101.app298737.AudioCache.action.SAVE_CACHE")) {
            // With no FILENAME extra, or an empty one, the current file is saved; if that is empty
            // too, nothing is saved.
            String fileName = intent.getStringExtra("com.mivorio.dev230101.app298737.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = currentFileName;
            }
            if (fileName != null && fileName.length() > 0) {
                // ONLY_IF_CHANGED true skips the save when lastChangeTime is not newer than
                // lastSaveTime.
                boolean ifChanged = intent.getBooleanExtra("com.mivorio.dev230101.app298737.extra.ONLY_IF_CHANGED", false);
                if (ifChanged) {
                    if (isChangedSinceSave()) {
                        saveFile(fileName);
                    }
                } else {
                    saveFile(fileName);
                }
            }

        } else if (action.equals("com.mivorio.dev230101.app298737.AudioCache.action.LOAD_CACHE")) {
            // An empty name falls back to the current file; startLoading ignores an empty result
            // and a name already loading.
            String fileName = intent.getStringExtra("com.mivorio.dev230101.app298737.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            startLoading(fileName);
        } else if (action.equals("com.mivorio.dev230101.app298737.AudioCache.action.SET_ITEM")) {
            // Not handled
        } else if (action.equals("com.mivorio.dev230101.app298737.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE, AUTOPLAY and the autoplay PendingIntent are passed on as given; the
            // returned flag is not used here.
            String key = intent.getStringExtra("com.mivorio.dev230101.app298737.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev230101.app298737.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev230101.app298737.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev230101.app298737.extra.AUTOPLAY_INTENT");
            downloadWithOptions(key, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("com.mivorio.dev230101.app298737.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev230101.app298737.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }

        // START_NOT_STICKY tells Android not to recreate the service after it is killed, unless
        // new start intents are waiting.
        return START_NOT_STICKY;
    }

    /**
     * ArraySet ignores duplicates, so the DOWNLOADING event can add a key that downloadWithOptions
     * has already added.
     */
    private void addPendingUrl(String fromUri) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(fromUri);
    }

    /**
     * Starts AudioCacheLoader for fileName unless that name is already loading. loadingFileName is
     * set before startService, so a second call made in the meantime sees the guard.
     */
    final void startLoading(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent loader = new Intent(this, AudioCacheLoader.class);
            loader.putExtra("com.mivorio.dev230101.app298737.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(loader);

            if (fileName.equals(pendingSaveName)) {
                pendingSaveName = "";
            }
        }
    }

    final void saveFile(String fileName) {
        startSaving(fileName, cacheMap);
    }

    /**
     * The map is registered under fileName before the saver starts, since the saver takes it from
     * the registry. Calls with an empty name, a null map or a name already being saved are
     * ignored.
     */
    private void startSaving(String fileName, AudioCacheMap value) {
        if (fileName != null && fileName.length() > 0 && value != null && !fileName.equals(savingFileName)) {
            Intent saver = new Intent(this, AudioCacheSaver.class);
            putCacheMap(fileName, value);
            saver.putExtra("com.mivorio.dev230101.app298737.extra.FILENAME", fileName);
            savingFileName = fileName;
            ContextCompat.startForegroundService(this, saver);
        }
    }

    /**
     * With no map registered under fileName, it installs a fresh empty map, registers it and
     * starts a load that fills it. Otherwise it reattaches both listeners to the registered map,
     * merges the in-memory map into it when overlayCurrent is true, and makes it current.
     * currentFileName changes last, after the map has been switched.
     */
    final void setCurrentFile(String fileName, boolean overlayCurrent) {
        final AudioCacheMap newMap = getCacheMap(fileName);
        if (newMap == null) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            cacheMap.statusListener = statusCallback;
            putCacheMap(fileName, cacheMap);
            startLoading(fileName);
        } else {
            newMap.deleteListener = deleteCallback;
            newMap.statusListener = statusCallback;
            if (overlayCurrent && cacheMap != null) {
                if (newMap != cacheMap) {
                    newMap.mergeFrom(cacheMap);
                }
            }
            cacheMap = newMap;
        }

        currentFileName = fileName;
    }

    /**
     * Drops the map of fileName from the registry, so a later setCurrentFile reads it from its
     * file again. While that file is being saved the map stays registered, since the saver takes
     * it from the registry.
     */
    final void closeCache(String fileName) {
        // A null name leaves the registry unchanged.
        if (fileName != null && !fileName.equals(savingFileName)) {
            putCacheMap(fileName, null);
        }
    }

    /**
     * Sets the downloaded flag of an existing entry and counts as a change for saveIfChanged.
     */
    final void setDownloaded(String fromUri, boolean downloaded) {
        // Keys the map does not hold are ignored, and so is any call after onDestroy.
        if (cacheMap != null && cacheMap.hasItem(fromUri)) {
            cacheMap.setProtected(fromUri, downloaded);
            lastChangeTime = System.currentTimeMillis();
        }
    }

    /**
     * The path of a cached file's name in the cache directory.
     */
    final String getCachedFilePath(String fileName) {
        // It uses getCacheDirectory, which returns "" once cacheMap is null.
        return new File(getCacheDirectory(), fileName).getPath();
    }

    /**
     * No flags are defined; the context menu passes 0.
     */
    public final void downloadItem(String cacheKey, int flags) {
        download(cacheKey);
    }

    /**
     * Without overwrite or autoplay, a file that is still on disk is reported as ALREADY_IN_CACHE
     * instead of being downloaded again.
     */
    public final boolean download(String fromUri) {
        return downloadWithOptions(fromUri, false, false, null);
    }

    /**
     * Returns true when the key is already pending, when a cached file still exists, or when a
     * download was started. It returns false for a null map, a null or empty key, or when
     * NetworkChecker reports no network.
     */
    public final boolean downloadWithOptions(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true;
        }

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // An entry that is cached but whose file has vanished falls through to a new download,
            // as does any call with overwrite true.
            if (!overwrite && cacheMap.isCached((fromUri))) {
                final String filePath = cacheMap.getFilePath(fromUri);
                if (new File(filePath).exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(fromUri, filePath);
                    return true;
                }
            }
            if (NetworkChecker.isAvailable()) {
                cacheMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                // mkdirs creates the cache folder on the first download; its result is ignored,
                // and an existing folder is fine.
                new File(cacheMap.getCacheDirectory()).mkdirs();

                // The generated name is stored first, and TO_PATH is then read back through
                // getFilePath, so the downloader gets the path the map will report later.
                final String filePath = cacheMap.generateFileName(fromUri);
                cacheMap.setFileName(fromUri, filePath);

                Intent download = new Intent(this, FileDownloader.class);
                download.putExtra("com.mivorio.dev230101.app298737.extra.FROM_URI", fromUri);
                download.putExtra("com.mivorio.dev230101.app298737.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                download.putExtra("com.mivorio.dev230101.app298737.extra.ACCEPT_HEADER", "audio/*");
                download.putExtra("com.mivorio.dev230101.app298737.extra.AUTOPLAY", autoplay);
                download.putExtra("com.mivorio.dev230101.app298737.extra.AUDIO_CACHE_FILENAME", currentFileName);
                download.putExtra("com.mivorio.dev230101.app298737.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    download.putExtra("com.mivorio.dev230101.app298737.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                download.putExtra("com.mivorio.dev230101.app298737.extra.OVERWRITE", false);

                final ArrayList<String> unacceptableMimes = new ArrayList<>();
                unacceptableMimes.add("text/html");
                download.putStringArrayListExtra("com.mivorio.dev230101.app298737.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimes);

                // Only a started download raises activeDownloads; its terminal event lowers it.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(download);

                // The key is marked pending only after the download has started, so an early
                // return for the same key can happen only after this point.
                addPendingUrl(fromUri);

                return true;
            }
        }

        return false;
    }

    /**
     * Each accessor reads the current map and returns an empty default (CacheItem.empty(), false
     * or "") once onDestroy has cleared it.
     */
    public final CacheItem getItem(String fromUri) {
        return cacheMap != null ? cacheMap.getItem(fromUri) : CacheItem.empty();
    }

    public final boolean hasItem(String fromUri) {
        return cacheMap != null ? cacheMap.hasItem(fromUri) : false;
    }

    public final boolean isCached(String fromUri) {
        return cacheMap != null ? cacheMap.isCached(fromUri) : false;
    }

    public final String getFilePath(String fromUri) {
        return cacheMap != null ? cacheMap.getFilePath(fromUri) : "";
    }

    public final String getFileName(String fromUri) {
        return cacheMap != null ? cacheMap.getFileName(fromUri) : "";
    }

    public final String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getCacheDirectory() : "";
    }

    /**
     * Null keys and a null set both give false.
     */
    final boolean isPending(String fromUri) {
        return pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri);
    }

    /**
     * Returns true for any cached entry, even when its path is empty and nothing is done. It
     * returns false for a null map, an empty key, an uncached entry, or when NetworkChecker
     * reports no network.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0 && NetworkChecker.isAvailable()) {
            if (cacheMap.isCached(fromUri)) {
                final String filePath = cacheMap.getFilePath(fromUri);
                if (filePath != null && filePath.length() > 0) {
                    final File file = new File(filePath);
                    if (file.exists()) {
                        new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                            @Override
                            public final void onDeleteResult(boolean success) {
                                // The task reports back after deleting; only then is the entry
                                // unprotected and set to READY, and DELETED broadcast with the key
                                // and path.
                                if (success) {
                                    cacheMap.setProtected(fromUri, false);
                                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                    broadcastDeleted(fromUri, filePath);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        }).execute(filePath);
                    } else {
                        // Nothing on disk: only reset the entry
                        cacheMap.setProtected(fromUri, false);
                        // With no file on disk, the entry is reset right away and no DELETED
                        // broadcast is sent.
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    }
                }

                return true;
            }
        }
        return false;
    }

    /**
     * The setters pass straight to the current map and do nothing after onDestroy.
     */
    public final void setStatus(String fromUri, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    public final void setProtected(String fromUri, boolean _protected) {
        if (cacheMap != null) {
            cacheMap.setProtected(fromUri, _protected);
        }
    }

    public final void setProgressWithStatus(String fromUri, int progress, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            // The status travels with the progress, so the map takes both in one call.
            cacheMap.setProgress(fromUri, progress, status);
        }
    }

    public final void setProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }
}
