/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so static helpers elsewhere can query progress without a
 * service instance. Load and expand results become the static current playlist, which later expand
 * and save requests read. A cancel intent is intercepted in onStartCommand on the main thread and
 * sets volatile flags that the worker checks between steps.
 */
package com.mivorio.dev230101.app298737;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.ArrayRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev230101.app298737.Playlist.PlaylistExpander;
import com.mivorio.dev230101.app298737.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 * Loads, saves, or expands a single playlist in the background. Broadcasts results.
 */
public class Audio33107_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names are built on this prefix; the extra keys use a separate prefix.
     */
    public static String getPrefix(){
        return PLAYLIST_MANAGER_PREFIX;
    }
    private static final String PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev230101.app298737.Audio33107.PlaylistManager.";
    private static final String PREFS_NAME = "com.mivorio.dev230101.app298737.Audio33107.PlaylistManager";
    private static final String PLAYLIST_MANAGER_EXTRA_PREFIX = "com.mivorio.dev230101.app298737.PlaylistManager.extra.";
    private static final String PLAYLIST_MANAGER_ACTION_PREFIX = PLAYLIST_MANAGER_PREFIX + "action.";
    private static final String PLAYLIST_MANAGER_BROADCAST_PREFIX = PLAYLIST_MANAGER_PREFIX + "broadcast.";
    public static final String ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX + "LOAD";
    public static final String ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX + "CANCEL";
    static final String ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX + "EXPAND";
    private static final String ERROR_BROADCAST = PLAYLIST_MANAGER_BROADCAST_PREFIX + "ERROR";
    private static final String PLAYLIST_EXPANDED_BROADCAST = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String PLAYLIST_LOADED_BROADCAST = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String PLAYLIST_SAVED_BROADCAST = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String KEY_FILENAME = PLAYLIST_MANAGER_EXTRA_PREFIX + "FILENAME";
    private static final String KEY_PLAYLIST_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String KEY_FILES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "FILES_RES_ID";
    private static final String KEY_TITLES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String KEY_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String KEY_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String KEY_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String KEY_MAX_AGE_MILLISECS = PLAYLIST_MANAGER_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String KEY_STATUS = PLAYLIST_MANAGER_EXTRA_PREFIX + "STATUS";
    /**
     * Preferences key under which setStatus stores the status name and from which getStatus reads
     * it back.
     */
    static final String KEY_STATUS_PREF = "STATUS";

    /**
     * Assigned in onCreate, which runs before any intent is handled, so the broadcast methods can
     * rely on it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the worker thread; the shown code only ever sets it to true.
     */
    private volatile boolean cancelled;

    //Current playlist, shared with the rest of the app
    private static Playlist currentPlaylist;
    /**
     * Kept in fields, not locals, so onStartCommand and onDestroy on the main thread can mark a
     * running load or expansion as cancelled.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    /**
     * Last status set by setStatus; it is sent as the status extra in error and not-loaded
     * broadcasts, and onDestroy checks it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio33107_PlaylistManager() {
        super("Audio33107_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check needs
     * maxAge > 0; without this extra onHandleIntent would fall back to 24 hours.
     */
    static Intent createLoadIntent(Context context, @NonNull String fileName){
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio33107_PlaylistManager.class);
        intent.putExtra(KEY_FILENAME, fileName);
        intent.putExtra(KEY_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Handles loading a single playlist in the background.
     */
    private Playlist loadPlaylist(@NonNull String fileName, long maxAge){
        loader = new PlaylistLoader();

        Playlist playlist = null;
        if (loader != null) {
            try {
                long timeBeforeLoading = System.currentTimeMillis();
                loader.load(this, fileName);

                // A cancelled load returns null and leaves the status at LOADING; a FAILED one
                // that throws nothing is an ERROR_LOADING.
                if (!loader.isCancelled() &&
                        loader.state != PlaylistLoader.LoadState.FAILED) {

                    // Example: with maxAge 86,400,000 (24 h), timeBeforeLoading 100,000,000 and
                    // loadedAt 10,000,000, age is 90,000,000, which is over the limit, so the
                    // status becomes STALE and null is returned. A negative age also counts as
                    // stale.
                    long age = timeBeforeLoading - loader.loadedAt;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {

                        setStatus(PlaylistStatus.STALE);

                    } else {
                        // Only this branch produces a playlist; it is handed to
                        // AudioService.playlistLoaded before onHandleIntent broadcasts it.
                        playlist = new Playlist(loader, this);

                        setStatus(PlaylistStatus.FRESH);
                        AudioService.playlistLoaded(playlist);
                    }
                } else if (loader.state == PlaylistLoader.LoadState.FAILED) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException fnf) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to be reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException io) {
                io.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Null means stale, not found, failed or cancelled; the caller tells these apart through
        // the status and the cancel flags.
        return playlist;
    }

    /**
     * Reads the persisted status and returns UNKNOWN when the key is absent; values written by
     * putStatus are enum names, so valueOf maps them back.
     */
    @NonNull
    static PlaylistStatus getStatus(ContextWrapper context){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(Audio33107_PlaylistManager.KEY_STATUS_PREF)) {

            String statusStr = prefs.getString(Audio33107_PlaylistManager.KEY_STATUS_PREF, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }

        return status;
    }

    /**
     * Saves Playlist.
     * @param playlist Playlist to save
     * @param fileName Filename to save as
     */
    private void savePlaylist(@Nullable Playlist playlist, @Nullable String fileName){
        // The assignment inside the condition stores the loader wrapping the playlist in the
        // field; a null playlist, a null or empty name, or an IOException all end in ERROR_SAVING
        // and an error broadcast.
        if (playlist != null && fileName != null && !"".equals(fileName) &&
                (loader = new PlaylistLoader(playlist)) != null) {
            try {
                // SAVING must be set before writing, because onDestroy leaves the loader untouched
                // while this status is current.
                setStatus(PlaylistStatus.SAVING);
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                // Returning here skips the error status and error broadcast below.
                return;

            } catch (IOException io) {
                io.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    //State changes

    private void setStatus(@NonNull PlaylistStatus newStatus) {
        // Writing to preferences as well as the field lets getStatus and the is… helpers see
        // progress from other components.
        status = newStatus;
        putStatus(Audio33107_PlaylistManager.KEY_STATUS_PREF, newStatus);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    //Cleanup

    @Override
    public void onDestroy() {

        // A loader is marked cancelled only while it is pending or running and no save is under
        // way; the expander is cancelled whatever the status is.
        if (status != PlaylistStatus.SAVING) { //allow normal completion when saving

            if (loader != null) {
                if (loader.state == PlaylistLoader.LoadState.PENDING ||
                        loader.state == PlaylistLoader.LoadState.RUNNING) {
                    loader.state = PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.expandState == PlaylistExpander.ExpandState.PENDING ||
                    expander.expandState == PlaylistExpander.ExpandState.RUNNING) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (Audio33107_PlaylistManager.ACTION_LOAD.equals(action)) {

                // Set before reading extras so isLoadingOrExpanding reports true for the whole
                // request, including the early error exit.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(Audio33107_PlaylistManager.KEY_FILENAME);
                // The default of 1000 * 60 * 60 * 24 = 86,400,000 ms applies only when the extra
                // is missing.
                final long maxAge = intent.getLongExtra(Audio33107_PlaylistManager.KEY_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); //default 24 hours

                // A null name gives an error broadcast without a filename extra; an empty name is
                // sent as "".
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null); //no known playlist id
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);

                // Cancellation is checked before the result, so a playlist loaded just before a
                // cancel is neither broadcast nor made current.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())){
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null); //no known playlist id

                }else if (playlist != null){
                    if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    }
                }else{
                    // The broadcast carries the status loadPlaylist set, such as STALE, NOT_FOUND
                    // or ERROR_LOADING, so receivers can tell why nothing was loaded.
                    broadcastPlaylistNotLoaded(filename);
                }

            } else if (Audio33107_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the static current playlist, which an earlier load or
                // expansion set through the broadcast methods.
                final Playlist playlist = Audio33107_PlaylistManager.getCurrentPlaylist();
                @ArrayRes int filesResId = 0;
                @ArrayRes int titlesResId = 0;
                @ArrayRes int descsResId = 0;
                @ArrayRes int typesResId = 0;
                boolean saveAfterExpand = false;
                String filename = null;

                Playlist expandedPlaylist = null;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }else{
                    final String playlistId = playlist.id;
                    filesResId = intent.getIntExtra(Audio33107_PlaylistManager.KEY_FILES_RES_ID, 0);
                    titlesResId= intent.getIntExtra(Audio33107_PlaylistManager.KEY_TITLES_RES_ID, 0);
                    descsResId= intent.getIntExtra(KEY_DESCRIPTIONS_RES_ID, 0);
                    typesResId= intent.getIntExtra(Audio33107_PlaylistManager.KEY_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(Audio33107_PlaylistManager.KEY_FILENAME);

                    // "".equals(null) is false, so a missing filename still reads the save flag;
                    // savePlaylist then rejects the null name with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpand = intent.getBooleanExtra(Audio33107_PlaylistManager.KEY_SAVE_AFTER_EXPANDING, false);
                    }

                    if (cancelled){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // Breaking out of this labelled block leaves expandedPlaylist null, which
                        // is reported as ERROR_EXPANDING below.
                        ioblock:{
                            if (playlist != null) {
                                Resources resources = getResources();
                                if (resources == null) break ioblock;

                                // Stored in the field before expand runs, so a cancel arriving
                                // through onStartCommand can reach it mid-expansion.
                                expander = new PlaylistExpander(playlist.id, playlist.name);
                                if (expander == null) break ioblock;

                                String[] files =  resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descsResId);
                                String[] types = resources.getStringArray(typesResId);

                                // Copies the asset folder and repeat, sort and shuffle modes so
                                // the expanded playlist keeps the source playlist's settings.
                                expander.path = playlist.assetFolder;
                                expander.repeatMode = playlist.repeatMode;
                                expander.sortMode = playlist.sortMode;
                                expander.shuffleMode = playlist.shuffleMode;

                                expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                }

                // The expander's own cancel state takes precedence over a built result, matching
                // the load path.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told first; the broadcast then makes the expanded playlist
                    // current.
                    AudioService.playlistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null)
                        broadcastPlaylistExpanded(expandedPlaylist);

                    // Saving moves the status on from EXPANDED to SAVING and then to SAVED or
                    // ERROR_SAVING, each with its own broadcast.
                    if (saveAfterExpand) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else if (!cancelled) { // a cancel before the expander began is reported above
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlist.id);
                }

            } else if (Audio33107_PlaylistManager.ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; savePlaylist sets SAVING again itself before
                // writing.
                Playlist playlist = Audio33107_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra(Audio33107_PlaylistManager.KEY_FILENAME);
                savePlaylist(playlist, filename);

            } else if (Audio33107_PlaylistManager.ACTION_CANCEL.equals(action)) {
                //handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        // Runs on the main thread when the intent arrives, before it is queued, so a cancel can
        // reach work already running on the worker thread.
        final String action = (startIntent != null) ? startIntent.getAction() : null;

        if (action != null && ACTION_CANCEL.equals(action)) {
            cancelled = true;

            if (loader != null) {
                loader.state = PlaylistLoader.LoadState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Stopping triggers onDestroy, which cancels the loader and expander again by their
            // states; the cancel intent is still passed to super and queued, and onHandleIntent
            // ignores it.
            stopSelf();
        }

        return super.onStartCommand(startIntent, flags, startId);
    }

    //Broadcasts

    private void broadcastError(@Nullable String fileName, @Nullable String playlistId){
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio33107_PlaylistManager.ERROR_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell error kinds apart, for example ERROR_LOADING from
        // CANCELLED_EXPANDING.
        broadcastIntent.putExtra(Audio33107_PlaylistManager.KEY_STATUS, status.name());

        if (fileName != null) {
            broadcastIntent.putExtra(Audio33107_PlaylistManager.KEY_FILENAME, fileName);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(KEY_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistLoaded(String fileName, @NonNull Playlist playlist){
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The current playlist is set before sending, so receivers that call getCurrentPlaylist
        // get the new one.
        Audio33107_PlaylistManager.setCurrentPlaylist(playlist);

        loadedIntent.putExtra(KEY_FILENAME, fileName);
        loadedIntent.putExtra(KEY_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(loadedIntent);

    }

    private void broadcastPlaylistNotLoaded(String fileName){
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio33107_PlaylistManager.KEY_STATUS, status.name());
        broadcastIntent.putExtra(KEY_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistExpanded(@NonNull Playlist playlist){
        Intent expandedIntent = new Intent();
        expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // As with loading, an expanded playlist replaces the static current playlist before
        // receivers are notified.
        Audio33107_PlaylistManager.setCurrentPlaylist(playlist);

        expandedIntent.putExtra(KEY_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(expandedIntent);
    }

    private void broadcastPlaylistSaved(String fileName){
        Intent savedIntent = new Intent();
        savedIntent.setAction(PLAYLIST_SAVED_BROADCAST);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(KEY_FILENAME, fileName);

        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Static, so the playlist outlives any one service instance and is shared with the rest of the
     * app.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return Audio33107_PlaylistManager.currentPlaylist;
    }

    /**
     * These helpers read the persisted status rather than the instance field, so they answer
     * correctly even when no service instance is running.
     */
    static boolean isExpanding(ContextWrapper context){
        PlaylistStatus status = Audio33107_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context){
        PlaylistStatus status = Audio33107_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context){
        PlaylistStatus status = Audio33107_PlaylistManager.getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Stores the status under the given key in the manager's preferences.
     *
     * @param key preference key
     * @param status status to store
     */
    private void putStatus(@NonNull String key, @NonNull PlaylistStatus status) {
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the calling worker thread; its success flag is
                // not checked.
                editor.commit();
            }
        }
    }
}
