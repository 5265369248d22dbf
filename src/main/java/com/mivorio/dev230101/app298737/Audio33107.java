/*
 * Shows one soundboard playlist in a RecyclerView and turns taps, options-menu items and
 * context-menu items into intents that the audio service and the audio cache service act on.
 * onCreate either builds the playlist from string-array resources or, when the playlist is
 * expandable, asks Audio33107_PlaylistManager to load a saved JSON file. In that second case
 * PlaylistManagerReceiver later swaps the result into the field playlist and hands it to the
 * service. onStart binds both services and registers three local receivers, and onStop saves the
 * playlist, cancels CacheSyncTask and undoes those binds and registrations, so the two methods
 * must stay paired. Ringtone, notification and alarm actions pass through a write-settings check
 * and a storage-permission request, carrying their target in pendingRequestCode and pendingItemId
 * until setAsSound starts SetRingtoneService, while a track-info dialog flow keeps its text in
 * trackInfo fields that onSaveInstanceState and onCreate carry across recreation.
 */
package com.mivorio.dev230101.app298737;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the three listener interfaces so that TrackListAdapter can report row clicks and
 * build per-row context menus through this activity, and so that the player buttons route to
 * onClick.
 */
public class Audio33107 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextMenuListener {
    private static boolean enabled = true;

    // Activity index, determined at runtime
    int activityIndex = -1;
    /**
     * Shared by every instance of this class; isParentReachable asks it whether up-navigation is
     * possible, passing the activity and a theme name.
     */
    private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

    // Local broadcast manager
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set by onToolbarSwatchReady only when the swatch color is not -1, so it keeps its previous
     * value (0 before any swatch) otherwise.
     */
    private int toolbarColor;

    /**
     * onPause resets this to false, and onRetainCustomNonConfigurationInstance, which runs later
     * during a configuration change, sets it to true before onDestroy. onDestroy and
     * onUserLeaveHint skip stopping playback while it is true, so a rotation does not stop the
     * track.
     */
    private boolean configChanging;
    protected LinearLayoutManager layoutManager;

    /**
     * Refreshed from PodcastPreferences on every onStart; the intents this class sends carry the
     * literal player type 1 instead of reading this field.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView timeCurrentView;
    /**
     * Created once in setRepeatMode and then reused, so a new repeat-mode message replaces the
     * text of the toast already showing instead of queueing a second toast behind it.
     */
    private Toast toast = null;
    String trackInfoShoutcast;

    /**
     * serviceBound turns true only when onServiceConnected runs, while serviceBindRequested turns
     * true as soon as bindService is called. This lets onStart avoid a second bind while a
     * connection is still pending, and lets onStop unbind even if the connection never arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Last error text shown in the title view; onSaveInstanceState saves it and onCreate shows it
     * again after recreation.
     */
    private String statusText;
    /**
     * True when Playlist.isExpandable reports that the track list goes through
     * Audio33107_PlaylistManager instead of being built directly from resources. It gates the save
     * in onStop and the reload in onRestart, and it is kept in the saved-instance bundle.
     */
    private boolean playlistExpandable;

    // Binding to the audio service
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Reconciles the activity's playlist with the service's. If the service holds a non-empty
        // playlist that isSameAs ours, the activity adopts the service's instance. If the service
        // playlist is null or empty, ours is given to it. A non-empty but different service
        // playlist is left alone. After that, an index from the launch intent wins over a pending
        // start, and both are cleared so the start happens once.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder holds the service in serviceRef; if get() returns null, the check below
            // returns early with serviceBound already set.
            audioService = (AudioService) ((LocalBinder) iBinder).serviceRef.get();
            serviceBound = true;
            // playlist can still be null here while the playlist manager loads it; nothing is
            // synced then, and updateServicePlaylist hands the list over when the manager's
            // broadcast arrives.
            if(playlist == null || audioService == null) {
                return;
            }
            Playlist playlistInService = audioService.getPlaylist();
            if(playlistInService!=null && playlistInService.size()!=0) {
                if(playlist.isSameAs(playlistInService)) {
                    // Adopting the service's instance instead of pushing ours keeps the track the
                    // service is on and its current index, and the adapter is repointed so the
                    // list draws that same instance.
                    playlist = playlistInService;
                    // Player type 1 and auto-play off are set each time this class gives a
                    // playlist to the service or takes one from it.
                    audioService.playerType = 1;
                    audioService.setAutoPlay(false);
                    TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.setPlaylist(playlistInService);
                    }
                }
            }
            else {
                audioService.setPlaylist(playlist);
                audioService.playerType = 1;
                audioService.setAutoPlay(false);
            }

            // Play a specific track if requested by the launch intent
            if(autoPlayTrackIndex>=0) {
                // Example: a launch intent with AutoPlayTrack=2 plays index 2 here; resetting the
                // index to -1 stops refreshPlaylistView from playing it a second time.
                playTrackAt(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
                startPlaybackPending = false;
                return;
            }

            // If start playback is pending, begin playing the first track
            if(startPlaybackPending) {
                // Plays the first track once and clears the flag so that refreshPlaylistView does
                // not start it again.
                playTrackAt(0);
                startPlaybackPending = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Called when the connection to the service is lost; the audioService reference is
            // kept, and serviceBindRequested stays true so that onStop still releases the bind.
            serviceBound = false;
        }
    };

    // Binding to the cache service
    private boolean cacheBound;
    /**
     * A new task is started on every cache-service connection and cancelled in onStop; it reaches
     * the activity through its activity field rather than a constructor argument.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService;
    private CacheOperations serviceBinding;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Points the cache service at the shared file audio_cache.dat, saving and closing any
        // other named file it had open first. It then asks AudioCacheLoader to merge this
        // activity's own cache file into the shared one and delete it. Finally it starts
        // CacheSyncTask to reconcile item states with storage and playback.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((LocalBinder) iBinder).serviceRef.get();
            cacheBound = true;

            // Switch the cache service to the shared cache file
            if("audio_cache.dat".length() > 0) {
                // With a cache map loaded and a different file current, a named current file is
                // saved and closed before switching. A null or empty name has nothing to save, so
                // the switch is made directly with the flag true.
                if(audioCacheService.cacheMap != null) {
                    if(!"audio_cache.dat".equals(audioCacheService.currentFileName)) {
                        if(audioCacheService.currentFileName == null || audioCacheService.currentFileName.length() <= 0) {
                            audioCacheService.setCurrentFile("audio_cache.dat", true);
                        }
                        else {
                            audioCacheService.saveFile(audioCacheService.currentFileName);
                            audioCacheService.closeCache(audioCacheService.currentFileName);
                            audioCacheService.setCurrentFile("audio_cache.dat", false);
                        }
                    }
                }
                else {
                    // No cache map is loaded yet, so the switch is made without saving or closing
                    // anything.
                    audioCacheService.setCurrentFile("audio_cache.dat", false);
                }
            }

            // Merge the activity's own cache file into the shared one
            if("Audio33107_cache.dat".length() > 0 && !AudioCacheService.isMarkedNotFound(audioCacheService, "Audio33107_cache.dat")
                    && !"Audio33107_cache.dat".equals(audioCacheService.currentFileName)) {
                // The merge is skipped when the service has marked the per-activity file as not
                // found, or when that file is already the current one. The loader is started from
                // the cache service's own context.
                Intent loadCacheIntent = new Intent(audioCacheService, AudioCacheLoader.class);
                loadCacheIntent.putExtra("com.mivorio.dev230101.app298737.extra.FILENAME", "Audio33107_cache.dat");
                loadCacheIntent.putExtra("com.mivorio.dev230101.app298737.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(loadCacheIntent);
            }

            // A fresh task is created per connection because an AsyncTask instance can be executed
            // only once; re-executing the old one would throw IllegalStateException.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio33107.this;
            cacheSyncTask.execute();
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clears the bound flag so the next onStart binds again; audioCacheService itself is
            // not cleared here.
            cacheBound = false;
            serviceBinding = null;
        }
    };

    // Receivers
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Updates the list, seek bar and status text from service broadcasts, but only while the
         * service is playing the same playlist as this activity, so broadcasts about another
         * screen's list are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(!isPlayingPlaylist()) {
                return;
            }

            if("com.mivorio.dev230101.app298737.broadcast.STATE_CHANGED".equals(action)) {
                // Update track status
                intent.getStringExtra("com.mivorio.dev230101.app298737.extra.STATE");
                intent.getIntExtra("com.mivorio.dev230101.app298737.extra.PLAYER_TYPE", 0);
                // A state change may alter any row's play indicator, so the whole list is rebound
                // instead of a single row.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.mivorio.dev230101.app298737.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar==null) {
                    return;
                }

                // Get the new seek position
                int seekPosition = intent.getIntExtra("com.mivorio.dev230101.app298737.extra.SEEK_POSITION", 0);
                // The duration extra falls back to the current maximum, so a broadcast without it
                // keeps the seek bar's scale. The maximum is set before the progress, because a
                // progress beyond the old maximum would be clamped.
                seekBar.setMax(intent.getIntExtra("com.mivorio.dev230101.app298737.extra.DURATION", seekBar.getMax()));
                seekBar.setProgress(seekPosition);
                // The time view is looked up lazily, because it may not have been found yet when
                // the first position broadcast arrives.
                if(timeCurrentView==null) {
                    timeCurrentView = findViewById(R.id.time_current);
                }
                if(timeCurrentView!=null) {
                    timeCurrentView.setText(TimeFormatter.format(seekPosition));
                }
            }
            else if("com.mivorio.dev230101.app298737.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            }
            else if("com.mivorio.dev230101.app298737.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if("com.mivorio.dev230101.app298737.broadcast.ERROR".equals(action)) {
                // The error text replaces the track title through showStatusText, which also
                // stores it so that it can be restored after recreation.
                String message = intent.getStringExtra("com.mivorio.dev230101.app298737.extra.ERROR_MESSAGE");
                if(message!=null) {
                    showStatusText(message);
                }
            }
        }
    }

    /**
     * Non-null exactly while registered: onStart creates and registers it, and onStop unregisters
     * it and sets it back to null, so the null checks prevent a double registration.
     */
    private AudioServiceReceiver audioServiceReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev230101.app298737.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if("com.mivorio.dev230101.app298737.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }
    /**
     * Follows the same rule as audioServiceReceiver: it is registered in onStart and cleared in
     * onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Receives results from Audio33107_PlaylistManager. The manager hands over the playlist
     * through its static getCurrentPlaylist slot, not inside the intent, so these handlers read
     * that shared slot right after each broadcast.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // On PLAYLIST_LOADED the loaded list replaces ours, takes the activity's repeat and
            // shuffle modes, is synced into the service, is shown, and is written back with
            // savePlaylist.
            if("com.mivorio.dev230101.app298737.Audio33107.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Does the service use the current playlist?
                boolean playAfterUpdate = audioService != null
                        && (audioService.getPlaylist()==null || audioService.getPlaylist().isSameAs(playlist));

                // Get the shuffle and repeat mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The modes are read before the field is replaced. getRepeatMode prefers the saved
                // REPEAT_MODE preference, so the modes stored in the loaded file are overwritten
                // by these.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the playlist
                Playlist playlistFromManager = Audio33107_PlaylistManager.getCurrentPlaylist();
                // A null slot means the manager has nothing to hand over, so the playlist and the
                // service keep their state. playAfterUpdate was computed above against the
                // playlist as it was before replacement.
                if(playlistFromManager!=null) {
                    playlist = playlistFromManager;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // updateServicePlaylist already hands the list to the service whenever one is
                    // bound; the block below repeats the handover only in the case computed before
                    // the swap.
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();

                    // Save the updated playlist
                    savePlaylist();

                    // Hand the playlist to the service if it was using this one
                    if(playAfterUpdate) {
                        // Reached only when the service had no playlist, or had one that isSameAs
                        // the old list of this screen.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            }
            else if("com.mivorio.dev230101.app298737.Audio33107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If we couldn't load the playlist, re-expand the playlist
                expandPlaylist();
            }
            else if("com.mivorio.dev230101.app298737.Audio33107.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // PLAYLIST_EXPANDED performs the same swap as PLAYLIST_LOADED without calling
                // savePlaylist, because the expand intent sent by expandPlaylist already asks the
                // manager to save after expanding. It also ends the refresh spinner that
                // expandPlaylist started.
                boolean playAfterRefresh = audioService != null
                        && (audioService.getPlaylist()==null || audioService.getPlaylist().isSameAs(playlist));

                // Get the shuffle and repeat mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the playlist
                Playlist playlistFromManager = Audio33107_PlaylistManager.getCurrentPlaylist();
                if(playlistFromManager!=null) {
                    playlist = playlistFromManager;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);
                    refreshPlaylistView();

                    // Hand the playlist to the service if it was using this one
                    if(playAfterRefresh) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                // Runs whether or not the manager's slot held a playlist, so the spinner stops
                // after every expansion result.
                stopRefreshProgress();
            }
            else if("com.mivorio.dev230101.app298737.Audio33107.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if("com.mivorio.dev230101.app298737.Audio33107.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is the name of a PlaylistStatus constant, and valueOf throws
                // IllegalArgumentException for any other text. Only ERROR_EXPANDING stops the
                // spinner; other statuses leave it as it is.
                String playlistStatusString = intent.getStringExtra("com.mivorio.dev230101.app298737.PlaylistManager.extra.STATUS");
                if(playlistStatusString!=null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatusString);
                    switch(status) {
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Hands the new playlist to the audio service, keeping the current track selected if it is still present
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or a new playlist. If the service's playlist
        // differs from this screen's list field by field and is not the same list as the new one,
        // the method returns without any handover. If it differs but is the same list, the
        // service's current track is located in the new list and made its current index. The
        // playback position is then copied across before setPlaylist.
        if(audioService!=null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if(oldPlaylist != null) {
                Playlist.sync();
                // The comparison uses the field playlist, which both callers have already set to
                // newPlaylist. An identical instance, or equality in all ten fields, skips the
                // index search so that only the playback position is carried over.
                boolean fieldsEqual =
                        ((playlist == oldPlaylist) ||
                                ((playlist instanceof Playlist) &&
                                        NullSafeEquals.equal(oldPlaylist.sortMode, playlist.sortMode) &&
                                        NullSafeEquals.equal(oldPlaylist.id, playlist.id) &&
                                        NullSafeEquals.equal(oldPlaylist.name, playlist.name) &&
                                        NullSafeEquals.equal(oldPlaylist.assetFolder, playlist.assetFolder) &&
                                        NullSafeEquals.equal(oldPlaylist.shuffleMode, playlist.shuffleMode) &&
                                        NullSafeEquals.equal(oldPlaylist.title, playlist.title) &&
                                        NullSafeEquals.equal(oldPlaylist.repeatMode, playlist.repeatMode) &&
                                        NullSafeEquals.equal(oldPlaylist.lastModified, playlist.lastModified) &&
                                        NullSafeEquals.equal(oldPlaylist.items, playlist.items) &&
                                        NullSafeEquals.equal(oldPlaylist.ownerClassName, playlist.ownerClassName)));
                if(!fieldsEqual) {
                    // Returning here leaves the service on its own playlist from another screen,
                    // untouched by this reload.
                    if(!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Keep the current track index if it still points at the track being played
                    int songIndex = oldPlaylist.getCurrentIndex();
                    // Example: the old list is at index 3 and the service is playing that same
                    // item, so 3 is kept. If the item at 3 differs, or the index is -1, the search
                    // below starts again from -1.
                    if(songIndex == -1 || !AudioItem.isSame(oldPlaylist.getItem(songIndex), audioService.getCurrentItem())) {
                        // Find the index of the current track
                        AudioItem newCurrentItem = audioService.getCurrentItem();
                        songIndex = -1;
                        if(newCurrentItem != null) {
                            // Search for the same track
                            if(newPlaylist.items!=null && newCurrentItem!=null) {
                                // The first item that equals the playing one wins, so among
                                // duplicates the lowest index is chosen.
                                for(int i = 0, iMax=newPlaylist.items.size(); i < iMax; i++) {
                                    if(newCurrentItem.equals(newPlaylist.items.get(i))) {
                                        songIndex = i;
                                        break;
                                    }
                                }
                            }
                            // Have we found a track?
                            if(songIndex == -1) {
                                // If not, try finding a track with the same filename
                                String filename = newCurrentItem.uri;
                                // Second pass for an item that no longer equals the playing one
                                // but has the same uri ignoring case; again the lowest index wins.
                                if(newPlaylist.items!=null && filename!=null) {
                                    for(int i = 0, iMax=newPlaylist.items.size(); i < iMax; i++) {
                                        if(filename.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            songIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // When neither pass finds a match, the index stays -1 and is applied only if
                    // isValidIndex accepts it; otherwise the new list keeps its own current index.
                    if(newPlaylist.isValidIndex(songIndex)) {
                        newPlaylist.setCurrentIndex(songIndex);
                    }
                }

                // Move the current playback position to the new playlist
                newPlaylist.playbackPosition = audioService.getPlaybackPosition();
            }

            // Every path that reaches this line leaves the service holding the new playlist with
            // player type 1, whether or not an old playlist existed.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 1;
        }
    }

    /**
     * Stops playback on a real destroy but not during a configuration change. It cancels the
     * track-info task and drops the service and track-info references before the superclass runs.
     */
    @Override
    public void onDestroy() {
        // Stop playing if playlist is active
        if(audioService != null && !configChanging) {
            if(audioService.isPlaying()) {
                // The stop is sent as a start command carrying the service's stop action, so the
                // service receives the request even though onStop has already released the bind.
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }

        // Cancel loading track info
        if(trackInfoTask!=null) {
            // cancel(true) allows the running background fetch to be interrupted; the field is
            // cleared so that no later callback treats the task as current.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        // Call onDestroy on the superclass
        super.onDestroy();
    }

    /**
     * Refreshes the player type, binds the audio service and the cache service, and registers the
     * three local receivers. The audio bind and the receiver registrations are guarded against
     * repeating. The audio bind intent carries a start action and player type 1, so
     * onServiceConnected can sync the playlist before any track plays.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Update the player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the service if not already bound
        if(!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // BIND_AUTO_CREATE creates SoundboardService if needed. The connection casts its
            // binder to LocalBinder and the referenced object to AudioService, so the binder that
            // SoundboardService returns has to fit both casts.
            Intent startIntent = new Intent("com.mivorio.dev230101.app298737.soundboard.action.START", null, this, SoundboardService.class);
            startIntent.putExtra("com.mivorio.dev230101.app298737.extra.PLAYER_TYPE", 1);
            bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if(!cacheBound) {
            // Unlike the audio bind, this one has no requested flag. It is guarded only by
            // cacheBound, which becomes true only when the connection arrives and is cleared again
            // in onStop.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }
        // Looked up again on every start because onStop sets seekBar to null.
        seekBar = findViewById(R.id.seek_bar);

        // Create receiver for messages from the audio service
        if(audioServiceReceiver==null) {
            // The receivers are registered with LocalBroadcastManager, so only broadcasts sent
            // through it inside this app's process reach them.
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev230101.app298737.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev230101.app298737.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev230101.app298737.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev230101.app298737.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev230101.app298737.broadcast.ERROR");
            // An intent with no categories still matches a filter; adding CATEGORY_DEFAULT also
            // lets intents that carry that category match.
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver!=null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        // Create receiver for messages from the ringtone service
        if(setRingtoneReceiver==null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev230101.app298737.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev230101.app298737.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver!=null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        // Create receiver for messages from the playlist manager
        if(playlistManagerReceiver==null) {
            // These action names include this activity's class name, so playlist-manager
            // broadcasts meant for other screens do not match this filter.
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev230101.app298737.Audio33107.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev230101.app298737.Audio33107.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev230101.app298737.Audio33107.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev230101.app298737.Audio33107.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev230101.app298737.Audio33107.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver!=null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }
    }

    /**
     * Undoes what onStart set up. It saves an expandable playlist unless the manager is busy with
     * it, cancels the cache sync, unbinds both services and unregisters the receivers. It then
     * drops cached views and stops the refresh spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist unless the playlist manager is busy with it
        if(playlistExpandable && !Audio33107_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is saving or expanding, because savePlaylist overwrites
            // the manager's shared current-playlist slot that those operations use.
            savePlaylist();
        }

        // If the cache sync task is running, cancel it
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Each bind that onStart made is released, also one whose connection has not arrived,
        // so the next onStart binds again.
        if(serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // cacheBound is cleared here, so the next onStart binds again and each pass through onStop
        // releases the bind made by the matching onStart.
        unbindService(cacheServiceConnection);
        cacheBound = false;

        // Unbind from local broadcast events
        if(audioServiceReceiver!=null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver!=null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver!=null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear field values
        titleView = null;
        // Views are dropped so that the next start finds them again; showStatusText and the
        // receivers look up their views again when they need them.
        seekBar = null;

        // Clears refreshProgressActive as well, so onCreateOptionsMenu does not restart a spinner
        // that was requested before the stop.
        stopRefreshProgress();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A color of -1 is treated as no swatch, and the stored toolbar color is left unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if(color!=-1) {
            toolbarColor = color;
        }
    }

    /**
     * Sets up the recycler view, finds this activity's index in the class-name array and restores
     * saved state. It then takes one of three paths: leave the playlist to a load or expansion
     * already in progress, ask the manager to load a saved expandable playlist, or build the list
     * directly from string-array resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get a reference to the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Display the title
        setToolbarTitle(R.string.Audio33107_activity_title);

        // Get a reference to the recycler view
        recyclerView = findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not change its own size, so updates do
        // not force a layout of the view itself.
        recyclerView.setHasFixedSize(true);

        // Set the layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // What is the index of this activity?
        if(activityIndex == -1) {
            // The index is the position of the entry that matches the full class name once the
            // package name and a dot are prepended to it. Example: if entry 4 plus the prefix
            // equals getClass().getName(), activityIndex becomes 4; no match leaves -1.
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String checkClassName = getClass().getName();
            String appPrefix = getPackageName() + ".";
            int foundIndex = -1;
            for(int index=0, count=classNames.length; index < count; index++) {
                if(checkClassName.equals(appPrefix + classNames[index])) {
                    foundIndex = index;
                    break;
                }
            }
            activityIndex = foundIndex;
        }

        // Was track info being fetched before the restart?
        boolean configurationChanging = false;

        // Is the app being restarted?
        if(savedInstanceState != null) {
            // Restore the track info state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Each key read here must match the key written in onSaveInstanceState, including
            // LastBad7Html for lastBadUrl.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored trackInfoItem means a track-info fetch was running when the activity was
            // recreated. The flag set here makes the playlist load below pass a maximum age of 0
            // instead of one day.
            if(trackInfoItem!=null) {
                configurationChanging = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText!=null) {
                showStatusText(statusText);
            }
            // Restores the deferred spinner request, so onCreateOptionsMenu restarts the spinner
            // if an expansion was under way.
            refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = getIntent();
        if(launchIntent!=null) {
            // AutoPlayTrack is the index to play once both the service and the playlist exist; -1
            // means no track.
            autoPlayTrackIndex = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        startPlaybackPending = false;
        // When the manager is already loading or expanding, a fresh start only records whether the
        // list is expandable, and a recreation keeps the restored flags. The manager's later
        // broadcast supplies the playlist.
        if(Audio33107_PlaylistManager.isLoadingOrExpanding(this)) {
            if(savedInstanceState == null) {
                // One call sets both needRefreshAction and playlistExpandable, so the refresh menu
                // item appears exactly when the playlist is expandable.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }

            // Start the refresh progress display
            if(Audio33107_PlaylistManager.isExpanding(this)) {
                // Only an expansion shows the spinner; a plain load runs without it.
                startRefreshProgress();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this);
            if(playlistExpandable) {
                needRefreshAction = true;

                // Should we load the playlist even though it's just been expanded?
                boolean loadPlaylist = true;
                if(showingTrackInfo || configurationChanging) {
                    loadPlaylist = false;
                }

                // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day. The value drops to 0 when track
                // info is showing or was being fetched, so the load request carries an age limit
                // of 0 instead.
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                if(!loadPlaylist) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            }
            else {
                // Create the playlist from the static data
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The list is built already marked EXPANDED from the four track arrays, so this
                // path never involves the playlist manager.
                expander.path = "Audio33107/playlist_0";
                expander.expandState = Playlist.PlaylistExpander.ExpandState.EXPANDED;
                Resources res = getResources();
                expander.setTracks(res.getStringArray(R.array.Audio33107_track_files), res.getStringArray(R.array.Audio33107_track_titles),
                        res.getStringArray(R.array.Audio33107_track_descriptions), res.getStringArray(R.array.Audio33107_track_types));
                expander.sortMode = Playlist.SortMode.MANUAL;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                // The owner class name is one of the fields updateServicePlaylist compares, and
                // both this path and expandPlaylist set it to the same value.
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();
                // Creates the adapter on this path; on the expandable paths, refreshPlaylistView
                // runs only when a manager broadcast arrives.
                refreshPlaylistView();
            }
        }

        // Set up the volume control to operate on STREAM_MUSIC
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ad code
        LinearLayout adContainer = findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this same call into the same container.
        AdsHelper.loadAd(this, adContainer);

        // The rotation at creation is stored so that onPause can tell a rotation from leaving the
        // screen; playback is stopped only when the rotation is unchanged.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display!=null) {
            startRotation = display.getRotation();
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds share text for an item. It uses the title, followed in parentheses by whichever of
     * album, artist and year are non-empty, joined with commas, then the uri when hasUrl is true,
     * all wrapped in the listening_to string. Example: title Intro, album A, no artist, year Y
     * gives Intro (A, Y). Without a title the uri alone is used, and a null item gives
     * listening_to with an empty description.
     */
    private String formatTrackLabel(AudioItem trackItem) {
        String description = "";

        // Display the current track name if available
        if(trackItem!=null && trackItem.title!=null && trackItem.title.length()>0) {
            String currentTrackTitle = trackItem.title;

            // Format the track title with album/artist if available
            String currentTrackAlbum = trackItem.album;
            String currentTrackArtist = trackItem.artist;
            String currentTrackYear = trackItem.year;
            {
                boolean hasAlbum = currentTrackAlbum!=null && currentTrackAlbum.length()>0;
                boolean hasArtist = currentTrackArtist!=null && currentTrackArtist.length()>0;
                boolean hasYear = currentTrackYear!=null && currentTrackYear.length()>0;
                if(hasAlbum || hasArtist || hasYear) {
                    String trackWithAlbumAndArtist = currentTrackTitle + " (";
                    if(hasAlbum) {
                        trackWithAlbumAndArtist +=  currentTrackAlbum;
                        if(hasArtist) {
                            trackWithAlbumAndArtist += ", " + currentTrackArtist;
                        }
                        if(hasYear) {
                            trackWithAlbumAndArtist += ", " + currentTrackYear;
                        }
                    }
                    else if(hasArtist) {
                        trackWithAlbumAndArtist += currentTrackArtist;
                        if(hasYear) {
                            trackWithAlbumAndArtist += ", " + currentTrackYear;
                        }
                    }
                    else if(hasYear) {
                        trackWithAlbumAndArtist += currentTrackYear;
                    }
                    trackWithAlbumAndArtist += ")";
                    currentTrackTitle = trackWithAlbumAndArtist;
                }
            }

            description = currentTrackTitle;
            // hasUrl decides whether the uri is appended; a space separates it from the title
            // text, which is never empty at this point.
            if(trackItem.hasUrl()) {
                if(description.length() > 0) {
                    description += " ";
                }
                description += trackItem.uri;
            }
        }
        // Display the name of the current audio item
        else if(trackItem!=null && trackItem.uri!=null && trackItem.uri.length()>0) {
            description = trackItem.uri;
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Checks the radio item that matches the saved repeat mode every time the menu is shown; OFF,
     * and any mode not listed, select repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the current repeat mode
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if(repeatMenuItem != null) {
            SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();
            if(repeatSubmenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int sourceRadioId = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ONE_TRACK: {
                        sourceRadioId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        sourceRadioId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem availableRepeatItem = repeatSubmenu.findItem(sourceRadioId);
                if(availableRepeatItem!=null) {
                    availableRepeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Removes the share and refresh items when they do not apply and keeps a reference to the
     * refresh item for the spinner. If an expansion asked for the spinner before the menu existed,
     * the spinner starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        // If sharing is allowed, show the share icon on the action bar
        if(showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem!=null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Remove the "refresh" option if we don't need it
        if(needRefreshAction) {
            // refreshMenuItem must be set before startRefreshProgress, which attaches the spinner
            // only when the item exists and otherwise just records the request.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(refreshProgressActive) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.canNavigateUp(this, "material");
    }

    /**
     * Returns the same class-name array that onCreate searches to find activityIndex.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio33107_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles refresh, go-to-current-track, repeat, stop and share. Shuffle items, and repeat
     * items when there is no playlist, are not marked handled and fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        switch (itemId) {
            case R.id.refresh: {
                // The list position is saved before expanding, so restoreScrollPosition, which
                // runs when the expanded list is shown, returns to the same row.
                saveScrollPosition();

                // Expand the playlist
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;

                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on: {
                handled = false;
                break;
            }
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all: {
                // Without a playlist the repeat items are not consumed and go to the superclass.
                if(playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    switch(itemId) {
                        case R.id.repeat_mode_single: {
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            break;
                        }
                        case R.id.repeat_mode_all: {
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            break;
                        }
                    }
                    // A null message means no toast; the mode still goes to the service, the
                    // playlist and the REPEAT_MODE preference.
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.stop: {
                if(audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
            case R.id.share: {
                String description = "";
                // While the service is active, the share text comes from its now-playing text,
                // skipping the no_track placeholder, plus the current item's uri. Otherwise it
                // comes from this playlist's current item through formatTrackLabel.
                if(audioService!=null && audioService.isActive()) {
                    String currentTrackTitle = audioService.getNowPlayingText();
                    if(currentTrackTitle!=null && currentTrackTitle.length()>0 &&
                            !currentTrackTitle.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, currentTrackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();

                    // If a URL is available, share it as well
                    if(currentItem != null && currentItem.hasUrl()) {
                        if(description.length()>0) {
                            description += " ";
                        }
                        description += currentItem.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex()!=-1) {
                    description = formatTrackLabel(playlist.getCurrentItem());
                }

                // If there's no text to share, use a generic message
                if(description.length() == 0) {
                    // Falls back to the screen name looked up by activityIndex, which is -1 if
                    // onCreate found no matching class entry.
                    description = getString(R.string.listening_to, ActivityNames.getName(this, activityIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(shareIntent);
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    // Context menu
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id is the track index and the group id selects the action. Groups 1 to 4
        // are added by onCreateTrackContextMenu, and the other groups are handled here as well. An
        // id of -1, or an unknown group, goes to the superclass; every handled group returns true
        // even when its guard fails.
        int itemId = item.getItemId();
        if (itemId != -1) {
            switch(item.getGroupId()) {
                case 1:
                case 2:
                case 3:
                case 4: {
                    switch(item.getGroupId()) {
                        case 1: {
                            // Each sound action checks the write-settings permission first. With
                            // it, requestRingtone goes on to the storage check; without it, the
                            // type and index are kept while the settings screen is offered.
                            if(allowRingtone) {
                                if(canWriteSettings()) {
                                    requestRingtone(1, itemId);
                                }
                                else {
                                    requestWriteSettingsPermission(1, itemId);
                                }
                            }
                            break;
                        }
                        case 2: {
                            if(allowNotificationSound) {
                                if(canWriteSettings()) {
                                    requestRingtone(2, itemId);
                                }
                                else {
                                    requestWriteSettingsPermission(2, itemId);
                                }
                            }
                            break;
                        }
                        case 3: {
                            if(allowAlarmSound) {
                                if(canWriteSettings()) {
                                    requestRingtone(3, itemId);
                                }
                                else {
                                    requestWriteSettingsPermission(3, itemId);
                                }
                            }
                            break;
                        }
                        case 4: {
                            if(allowShare) {
                                String description = "";
                                Intent shareIntent = null;

                                AudioItem item2Share = null;
                                if(playlist != null) {
                                    // getItem receives the raw menu id; a null result shows an
                                    // error toast and no share intent is started.
                                    item2Share = playlist.getItem(itemId);
                                    if(item2Share!=null) {
                                        description = formatTrackLabel(item2Share);

                                        // If there's no text to share, use a generic message
                                        if(description.length() == 0) {
                                            description = getString(R.string.listening_to, ActivityNames.getName(this, activityIndex));
                                        }

                                        shareIntent = new Intent(Intent.ACTION_SEND);
                                        shareIntent.setType("text/plain");
                                        shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                                    }
                                    else {
                                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                    }
                                }
                                else {
                                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                                }

                                if(shareIntent!=null) {
                                    startActivity(shareIntent);
                                }
                            }
                            break;
                        }
                    }
                    break;
                }
                case 6: {
                    // Get track title/album/description
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if(audioItem != null) {
                            // Dialog 3 is the progress dialog. Its onPrepareDialog starts a
                            // metadata task for trackInfoItem, and the result later opens dialog
                            // 2.
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 16: {
                    // Groups 16, 17 and 18 act on playback only when the chosen row is the
                    // service's current track in this same playlist; for 16 and 17 every other row
                    // is ignored.
                    if(audioService != null && playlist != null) {
                        // Check if selected index is "now playing" index
                        boolean selectedTrackIsNowPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);

                        // If so, pause playback
                        if(selectedTrackIsNowPlaying) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                }
                case 17: {
                    if(audioService != null && playlist != null) {
                        // Check if selected index is "now playing" index
                        boolean selectedTrackIsNowPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);

                        // If so, stop playback
                        if(selectedTrackIsNowPlaying) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                }
                case 18: {
                    if(audioService != null && playlist != null) {
                        // Check if selected index is "now playing" index
                        boolean selectedTrackIsNowPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);

                        // For the playing track, playback stops before the download is queued. The
                        // list is rebound when downloadRequested is true, and for the playing
                        // track the flag is set even when the cache service is not bound.
                        boolean downloadRequested = false;
                        if(selectedTrackIsNowPlaying) {
                            audioService.playerType = 1;
                            audioService.setAutoPlay(false);

                            // Stop playback
                            audioService.stopPlayback();

                            // If the service's connected to the audio cache, download the item
                            if(audioCacheService!=null) {
                                audioCacheService.downloadItem(playlist.getCacheEntry(itemId), 0);
                            }
                            downloadRequested = true;
                        }
                        else if(audioCacheService!=null) {
                            audioCacheService.downloadItem(playlist.getCacheEntry(itemId), 0);
                            downloadRequested = true;
                        }

                        // Update the list
                        if(downloadRequested) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    // Delete the cached file
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if(audioItem != null) {
                            // When the cache service is not bound, the deletion is sent as a
                            // DELETE action started with the application context, so the service
                            // handles it after it starts.
                            if(audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else {
                                // Start the audio cache service to delete the file
                                Intent cacheIntent = new Intent("com.mivorio.dev230101.app298737.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev230101.app298737.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                case 11: {
                    // Download the track and play it once it is cached
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Only downloadable, non-live items are queued; any other item is ignored
                        // without a message.
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLive()) {
                            // Request code for the playback pending intent
                            int requestCode = RequestCodeGenerator.next();
                            Playlist currentPlaylist = playlist;

                            // Store the current audio item title
                            String currentAudioItemTitle = audioItem.title;

                            // Create an intent that'll play the track after the cache has finished
                            Intent playIntent = new Intent("com.mivorio.dev230101.app298737.audio.action.PLAY", null, this, AudioService.class);
                            // The play intent identifies the track by index, playlist id and
                            // manager prefix, and carries a pending intent that loads the saved
                            // playlist file, for the service to use once the download finishes.
                            playIntent.putExtra("com.mivorio.dev230101.app298737.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.mivorio.dev230101.app298737.extra.PLAYER_TYPE", 1);
                            if(currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev230101.app298737.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev230101.app298737.extra.PLAYLIST_MANAGER_PREFIX", Audio33107_PlaylistManager.getPrefix());
                            if(currentAudioItemTitle!=null && !currentAudioItemTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev230101.app298737.extra.TITLE", currentAudioItemTitle);
                            }

                            // Create a pending intent that can load the playlist in the background
                            Intent loadPlaylistIntent = Audio33107_PlaylistManager.createLoadIntent(this, "Audio33107_playlist.json");
                            playIntent.putExtra("com.mivorio.dev230101.app298737.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodeGenerator.next(), loadPlaylistIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            // Check if the playback intent is valid
                            if(playPendingIntent!=null) {
                                // Queue this item for download; the pending intent starts playback once it is downloaded
                                if(audioCacheService!=null) {
                                    // The bound cache service receives the play pending intent to
                                    // fire after the file is downloaded. When it is not bound, the
                                    // same request goes out as a DOWNLOAD action with AUTOPLAY
                                    // true and the pending intent.
                                    audioCacheService.downloadWithOptions(audioItem.uri, false, true, playPendingIntent);
                                }
                                else {
                                    // Start the audio cache service to download the audio (in case it isn't bound yet)
                                    Intent cacheIntent = new Intent("com.mivorio.dev230101.app298737.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev230101.app298737.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev230101.app298737.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev230101.app298737.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    // Download the track
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLive()) {
                            if(audioCacheService!=null) {
                                // Plain download without autoplay; the unbound path sends AUTOPLAY
                                // false and no pending intent.
                                audioCacheService.download(audioItem.uri);
                            }
                            else {
                                // Start the audio cache service to download the audio (in case it isn't bound yet)
                                Intent cacheIntent = new Intent("com.mivorio.dev230101.app298737.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev230101.app298737.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev230101.app298737.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancel download (or prevent download from taking place if it hasn't started yet)
                    if(playlist != null && audioCacheService!=null) {
                        // Cancelling needs the bound cache service to read the item's status. Only
                        // QUEUED or DOWNLOADING items are sent to FileDownloader, together with
                        // the current time and the current cache file name.
                        AudioItem item2Cancel = playlist.getItem(itemId);
                        if(item2Cancel!=null) {
                            String fromUri = item2Cancel.uri;
                            if(audioCacheService.cacheMap!=null && fromUri!=null && fromUri.length()>0) {
                                CacheItem.CacheStatus cacheStatus = audioCacheService.cacheMap.getStatus(fromUri);
                                if(cacheStatus==CacheItem.CacheStatus.QUEUED || cacheStatus==CacheItem.CacheStatus.DOWNLOADING) {
                                    Intent intent = new Intent("com.mivorio.dev230101.app298737.FileDownloader.action.CANCEL", null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                    intent.putExtra("com.mivorio.dev230101.app298737.extra.FROM_URI", fromUri);
                                    intent.putExtra("com.mivorio.dev230101.app298737.extra.TIMESTAMP", System.currentTimeMillis());
                                    intent.putExtra("com.mivorio.dev230101.app298737.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFileName);
                                    audioCacheService.startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }
                case 14:
                case 15: {
                    // Groups 14 and 15 both play the chosen index through playTrackAt.
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }
    /**
     * Moves the playlist's current index. Then, only if the adapter has an item at that index and
     * the service is bound, it hands the playlist to the service and sends the play action with
     * the index. titleView is dropped so the next status text looks it up again. If the connection
     * is not marked bound, the play intent is also used to bind again.
     */
    private void playTrackAt(int index) {
        if(playlist!=null) {
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        // The adapter lookup decides whether playback starts; setCurrentIndex above has already
        // run either way.
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if(audioItem!=null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setAutoPlay(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev230101.app298737.extra.TRACK_INDEX", index);
            startService(startIntent);

            titleView = null;

            if(serviceBound == false) {
                serviceBindRequested = true;
                bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    // Event call
    @Override
    public void onTrackClick(int itemIndex) {
        // Negative indices are rejected here, before playTrackAt would move the playlist's current
        // index.
        if(itemIndex<0) {
            return;
        }

        // Calls playTrackAt and logs the event
        playTrackAt(itemIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    // Context menu(s)
    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int itemId) {
        // Items are added only for a valid index. Each item id carries the track index, and its
        // group id carries the action that onContextItemSelected dispatches on: 1 ringtone, 2
        // notification, 3 alarm, 4 share. The ringtone entry also requires a telephony radio.
        if(playlist != null && playlist.isValidIndex(itemId)) {
            AudioItem item = playlist.getItem(itemId);
            if(item != null) {
                contextMenu.setHeaderTitle(item.title);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone
            if(allowRingtone && hasTelephony()) {
                contextMenu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
            }
            if(allowNotificationSound) {
                contextMenu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
            }
            if(allowAlarmSound) {
                contextMenu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
            }

            // Share
            if(allowShare) {
                contextMenu.add(4, itemId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Lower-cases the fixed name and appends _event, giving soundboard_event.
     */
    private static String getEventName() {
        // Convert the custom event name to a safe string
        return "Soundboard".toLowerCase() + "_event";
    }

    /**
     * Dispatches the player controls by view id. Play, pause and stop go straight to the service
     * when it is bound. Previous and next go to the service only while it plays this playlist;
     * otherwise they just move the local playlist's index and rebind the list.
     */
    @Override
    public void onClick(View view) {
        if(view!=null) {
            switch(view.getId()) {
                case R.id.play: {
                    if(audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Without a playlist the index defaults to 0.
                        playIntent.putExtra("com.mivorio.dev230101.app298737.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        playIntent.putExtra("com.mivorio.dev230101.app298737.extra.PLAYER_TYPE", 1);
                        startService(playIntent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if(audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }
                case R.id.stop: {
                    if(audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                case R.id.prev: {
                    // isPlayingPlaylist also guarantees that audioService is non-null for the
                    // getPrevAction call.
                    if(isPlayingPlaylist()) {
                        // Ask the audio service to play the previous track
                        Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(prevIntent);
                    }
                    else if(playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.next: {
                    if(isPlayingPlaylist()) {
                        // Ask the audio service to play the next track
                        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(nextIntent);
                    }
                    else if(playlist != null) {
                        // With the service not on this list, only the local index moves and the
                        // list is rebound; nothing starts playing.
                        playlist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode shuffleMode = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;

                    String message = shuffleMode==Playlist.ShuffleMode.SHUFFLE ?
                            getString(R.string.audio_shuffle_is_on) : getString(R.string.audio_shuffle_is_off);
                    break;
                }
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; each step is
                // applied, saved and announced with a toast.
                case R.id.indicator_repeat: {
                    // Get the current repeat mode
                    Playlist.RepeatMode repeatMode = getRepeatMode();

                    // Set the next repeat mode
                    switch(repeatMode) {
                        case ALL_TRACKS: {
                            repeatMode = Playlist.RepeatMode.OFF;
                            setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                            break;
                        }
                        case OFF: {
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Reads REPEAT_MODE from a preferences file that setRepeatMode writes under the same name. A
     * missing key gives OFF, and valueOf throws IllegalArgumentException if the stored text is not
     * a RepeatMode name. The result is null only if getSharedPreferences returned null.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        // Retrieve the collection of shared preferences
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev230101.app298737.SoundBoardActivity", Context.MODE_PRIVATE);

        Playlist.RepeatMode repeatMode = null;
        if(prefs != null) {
            // Get the repeat mode
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return repeatMode;
    }
    /**
     * The saved preference wins; the playlist, then the service, then OFF are consulted only when
     * loadRepeatModePref returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Use the saved repeat mode if there is one
        Playlist.RepeatMode repeatMode = loadRepeatModePref();

        if(repeatMode==null) {
            if(playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if(audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    /**
     * Applies the mode to the service and the playlist, persists it with commit, which writes
     * synchronously on the calling thread, and shows the message in the reused toast when it is
     * non-empty. repeatMode must not be null, because name() is called on it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        boolean displayMessage = message != null && message.length() > 0;

        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev230101.app298737.SoundBoardActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Show a message if needed
        if(displayMessage) {
            if(message!=null && message.length()>0) {
                // Display the repeat mode as a toast
                if(toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if(toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if(shuffleMode==null) {
            if(playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if(audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    /**
     * True when the service is bound and its playlist isSameAs this activity's. The receivers and
     * the previous and next buttons use it to decide whether the service or the local list should
     * act.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Stores the pending type and track, then asks for confirmation. OK opens the system's
     * write-settings screen for this package with request code 50, which onActivityResult handles;
     * Cancel or dismissing clears the pending pair. One listener serves both buttons, so the which
     * value tells them apart.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int itemId) {
        pendingRequestCode = ringtoneType;
        pendingItemId = itemId;

        // Explain why the permission is needed, then open the system settings screen
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI has to name this app's package so that the settings
                        // screen opens on this app's entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev230101.app298737"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        });
    }

    /**
     * Below Android M (API 23) there is no runtime check for this setting, so the result is true.
     * From M on, Settings.System.canWrite reports whether the user has granted the permission.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * The ringtone type is used as the storage permission request code, which
     * onRequestPermissionsResult matches as 1 to 3. Type 3 becomes TYPE_ALARM for setAsSound.
     * The pending pair is cleared once the sound is set, or when a dialog is dismissed.
     */
    private void requestRingtone(int ringtoneType, int itemId) {
        // The pending pair is set first, because the permission paths finish later in
        // onRequestPermissionsResult, which reads pendingItemId.
        pendingRequestCode = ringtoneType;
        pendingItemId = itemId;
        // shouldShowRequestPermissionRationale is true after an earlier denial the user did not
        // make permanent, so the explanation dialog appears only then; otherwise the system
        // request is shown directly.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Explain that we need the permission
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Request the user to grant the permission
                                ActivityCompat.requestPermissions(Audio33107.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(Audio33107.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }

            return;
        }
        // With storage permission already granted, the sound is set at once; a type outside 1 to 3
        // sets nothing here but still clears the pending pair.
        switch(ringtoneType) {
            case 1:
                setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Completes a storage request made by requestRingtone, using pendingItemId as the track; codes
     * outside 1 to 3 go to the superclass. The pending pair is cleared after every code, whether
     * or not the permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Code 50 is the return from the write-settings screen. The result code is not used;
     * canWriteSettings is checked again instead. With permission, requestRingtone resumes the
     * stored action, which may next ask for storage permission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 50: {
                if(canWriteSettings()) {
                    // Complete the action that required the permission
                    if(pendingRequestCode!=-1 && pendingItemId!=-1) {
                        requestRingtone(pendingRequestCode, pendingItemId);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingItemId = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private int defaultFlagsA = -536870913;
    private int defaultFlagsB = -536870913;

    /**
     * Together these hold one deferred sound action, with -1 meaning none, across the confirmation
     * dialog, the settings screen and the permission request.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    /**
     * These flags decide which context-menu entries appear and which actions run; with these
     * values sharing is off both in the context menu and on the action bar.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = false;
    private boolean showShareAction = false;

    /**
     * Only MEDIA_MOUNTED counts, which means readable and writable; MEDIA_MOUNTED_READ_ONLY counts
     * as not mounted here, unlike in CacheSyncTask.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Only RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are valid, because
     * getSoundTypeName throws for any other value.
     * Checks run in order: storage, playlist, index, live stream, then telephony for ringtones
     * only.
     */
    private void setAsSound(final int itemId, final int ringtoneType) {
        if(isExternalStorageMounted()) {
            if(playlist != null) {
                // Get the audio item
                AudioItem audioItem = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;

                // isValidIndex is checked before getItem, so an out-of-range id from a stale menu
                // ends in the not-found toast.
                if(audioItem != null) {
                    // Check if the audio is a live stream - if so, advise that live streams can't be used
                    boolean itemIsLive = audioItem.trackType.isLive();
                    if(itemIsLive) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Check if a telephony device exists
                    if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Create an intent to set the selected item as a ringtone
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);

                    // Set required parameters
                    setRingtoneIntent.putExtra("com.mivorio.dev230101.app298737.SetRingtoneService.AUDIO_ITEM", audioItem);
                    // The asset folder goes along because items hold file names relative to it, as
                    // the asset path built in onPrepareDialog shows.
                    setRingtoneIntent.putExtra("com.mivorio.dev230101.app298737.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                    setRingtoneIntent.putExtra("com.mivorio.dev230101.app298737.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    // Call the service
                    startService(setRingtoneIntent);
                }
                else {
                    // Cannot find the ringtone
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony, so only an explicit PHONE_TYPE_NONE
     * hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        // Check if the device has a telephony radio
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephonyManager==null || telephonyManager.getPhoneType()!=TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps TYPE_RINGTONE to ringtone, TYPE_NOTIFICATION to notification sound and TYPE_ALARM to
     * alarm sound. Any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        String typeName;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Each run flips the time view between visible and invisible, with blinkVisible holding the
     * state for the next run; nothing happens while the time view has not been found.
     */
    private BlinkScheduler blinkScheduler = new BlinkScheduler(new Runnable() {
        @Override
        public void run() {
            if(timeCurrentView!=null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private boolean blinkVisible = false;
    /**
     * Copies the service position to the seek bar and time label, showing 0:00 when the position
     * is -1; the seek bar clamps a progress of -1 to 0. It reposts itself on the seek bar every
     * 1000 ms while the service plays, and stops once playback stops, the service is gone or
     * seekBar is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService!=null) {
                if(seekBar!=null) {
                    int seekPosition = audioService.getPosition();
                    if(seekPosition==-1) {
                        seekBar.setProgress(seekPosition);
                        if(timeCurrentView==null) {
                            timeCurrentView = findViewById(R.id.time_current);
                        }
                        if(timeCurrentView!=null) {
                            timeCurrentView.setText("0:00");
                        }
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        if(timeCurrentView==null) {
                            timeCurrentView = findViewById(R.id.time_current);
                        }
                        if(timeCurrentView!=null) {
                            timeCurrentView.setText(TimeFormatter.format(seekPosition));
                        }
                    }

                    // If playback is still active, schedule another call to progressUpdater
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * task callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * showingTrackInfo is true while dialog 2 is up. The trackInfo fields below hold that dialog's
     * contents and are fields so that they survive recreation through the saved-instance bundle.
     */
    boolean showingTrackInfo;
    /**
     * Compared with an item uri by hasNewError; it is saved and restored under the LastBad7Html
     * key.
     */
    volatile String lastBadUrl;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Non-null while a metadata fetch runs. It is cleared when results arrive, when dialog 3 is
     * cancelled, on an asset error and in onDestroy.
     */
    AudioInfoTask trackInfoTask;
    AudioItem trackInfoItem;
    private View trackInfoView;
    /**
     * The list this screen shows. It can be replaced by the playlist-manager broadcasts or by the
     * service's instance in onServiceConnected, so another reference kept to it can go stale.
     */
    private Playlist playlist;

    private AudioService audioService;

    /**
     * During a configuration change this runs after onPause and before onDestroy, so
     * configChanging is true when onDestroy checks it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flag that the configuration is changing
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    private boolean startPlaybackPending;

    /**
     * Display rotation at creation, or -1 if no display was available; onPause compares the
     * current rotation with it.
     */
    private int startRotation = -1;

    private int autoPlayTrackIndex = -1;
    protected RecyclerView recyclerView;

    /**
     * Called when a live-stream metadata fetch finishes, or directly with empty metadata. It
     * clears the task state at once, then on the handler's thread removes the progress dialog,
     * fills the track-info fields and shows dialog 2. Null or empty metadata gives just the item
     * title and no stream section.
     */
    void showShoutcastMetadata(final AudioItem audioItem, final ShoutcastMetadata metadata) {
        // Remove the dialog now that the task's complete
        trackInfoTask = null;
        trackInfoItem = null;
        if(handler!=null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Build a description to display with the shoutcast data
                    String trackTitle;
                    String shoutcastInfo;

                    if(metadata==null || metadata==ShoutcastMetadata.empty()) {
                        trackTitle = audioItem.title;
                        shoutcastInfo = "";
                    }
                    else {
                        String lineSeparator = System.getProperty("line.separator");

                        // Example: item title Radio with song title Song gives Radio, two line
                        // separators, then Song; an empty song title leaves just Radio.
                        trackTitle = metadata.getSongTitle().length()>0 ?
                                audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle() :
                                audioItem.title;
                        // A streamStatus of 0 reads as offline and any other value as online;
                        // listener counts, peak, maximum and bitrate follow on separate lines.
                        shoutcastInfo = (getString(metadata.streamStatus!=0 ? R.string.metadata_status_online : R.string.metadata_status_offline)) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }


                    // Set up track info dialog
                    trackInfoTitle = trackTitle;
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are emptied so that onPrepareDialog hides those
                    // sections instead of showing values left over from an earlier track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    // Show the track info dialog
                    showingTrackInfo = true;
                    // showDialog creates the managed dialog once through onCreateDialog, and
                    // onPrepareDialog fills it from these fields every time it is shown.
                    showDialog(2);

                    hasNewError(audioItem.uri);
                }
            });
        }
    }

    /**
     * True for a non-null uri that differs from lastBadUrl; a null uri never counts as a new
     * error.
     */
    private boolean hasNewError(String htmlLocation) {
        boolean newError = false;
        if(htmlLocation!=null && !htmlLocation.equals(lastBadUrl)) {
            newError = true;
        }
        return newError;
    }

    /**
     * The text is stored for onSaveInstanceState before the view update, so it is kept even when
     * the title view cannot be found.
     */
    private void showStatusText(String text) {
        statusText = text;
        if(titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if(titleView != null) {
            titleView.setText(text);
        }
    }

    // Returns true if the cached file exists on storage
    private boolean cachedFileExists(String fileName) {
        // False without a bound cache service or a non-empty file name; otherwise it checks the
        // path the service builds for that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * Dialog 2 inflates the track-info layout and keeps it in trackInfoView for onPrepareDialog
     * and onSaveInstanceState; both its OK button and cancelling clear showingTrackInfo. Dialog 3
     * is an indeterminate progress dialog whose cancel stops a running task and removes the
     * dialog, so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2: {
                // Get the dialog layout
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);

                // Show a dialog with the title and description
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            case 3: {
                // Show a generic loading dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(trackInfoTask!=null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            // Remove the progress dialog
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
        return super.onCreateDialog(id);

    }

    /**
     * For dialog 2 it fills the title, and shows artist, album, year, stream info and description
     * only when each text is non-empty, hiding heading, divider and text otherwise. For dialog 3
     * it starts the metadata fetch: live items use UrlMetadataTask, asset items open a file
     * descriptor for AssetMetadataTask, and all other items use StreamMetadataTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if(id==2) {
            // Do we need to show the track info dialog?
            if(showingTrackInfo && trackInfoView!=null) {
                // Set the title
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if(textView!=null) {
                    // A null or empty title shows the track_has_no_title string instead.
                    textView.setText(trackInfoTitle!=null && trackInfoTitle.length()>0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Set the artist if available
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist !=null && trackInfoArtist.length()>0) {
                    if(heading!=null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line!=null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(textView!=null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(heading!=null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line!=null) {
                        line.setVisibility(View.GONE);
                    }
                    if(textView!=null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Set the album if available
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum !=null && trackInfoAlbum.length()>0) {
                    if(heading!=null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line!=null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(textView!=null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(heading!=null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line!=null) {
                        line.setVisibility(View.GONE);
                    }
                    if(textView!=null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Set the year if available
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear !=null && trackInfoYear.length()>0) {
                    if(heading!=null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line!=null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(textView!=null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(heading!=null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line!=null) {
                        line.setVisibility(View.GONE);
                    }
                    if(textView!=null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Initialize the shoutcast info section
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast !=null && trackInfoShoutcast.length()>0) {
                    if(heading!=null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line!=null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(textView!=null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(heading!=null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line!=null) {
                        line.setVisibility(View.GONE);
                    }
                    if(textView!=null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Initialize the description section
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription !=null && trackInfoDescription.length()>0) {
                    if(heading!=null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line!=null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(textView!=null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Scroll the scroll view once it's finished loading the text
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView!=null) {
                            // The scroll is posted so that it runs after the new text has been
                            // laid out, since scrolling at once would be limited by the previous
                            // content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if(heading!=null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line!=null) {
                        line.setVisibility(View.GONE);
                    }
                    if(textView!=null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if(id==3) {
            // Get the current track info
            final AudioItem currentItem = trackInfoItem;
            // With no item to describe, NoTrackInfoRunnable is posted so that it runs after this
            // preparation has returned.
            if(currentItem==null) {
                if(handler!=null) {
                    handler.post(new NoTrackInfoRunnable(this));
                }
                return;
            }

            // A live uri equal to lastBadUrl skips the network query and shows the dialog at once
            // with empty stream data.
            if(currentItem.trackType.isLive()) {
                // Only query the stream if it didn't fail last time
                if(hasNewError(currentItem.uri)) {
                    trackInfoItem = currentItem;

                    // Retrieve the metadata for the current item
                    UrlListener trackInfoListener = new UrlListener(this, currentItem);
                    UrlMetadataTask urlTask = new UrlMetadataTask(trackInfoListener);
                    trackInfoTask = urlTask;
                    urlTask.execute(new String[] {currentItem.uri});
                }
                else {
                    showShoutcastMetadata(currentItem, ShoutcastMetadata.empty());
                }
                return;
            }

            // trackInfoItem is set again so that onSaveInstanceState keeps it while the fetch
            // runs; onCreate treats a restored item as a fetch in progress.
            trackInfoItem = currentItem;
            AssetListener trackInfoListener = new AssetListener(this, currentItem);

            if(currentItem.isAsset()) {
                AssetMetadataTask assetTask = new AssetMetadataTask(trackInfoListener);
                trackInfoTask = assetTask;
                try {
                    // Combine the playlist folder and the filename
                    StringBuilder nameBuilder = new StringBuilder();
                    String itemFileName = currentItem.uri;
                    String playlistAssetFolder = playlist.assetFolder;
                    // Example: asset folder sounds and uri a.mp3 give sounds/a.mp3; a null or
                    // empty folder uses the uri alone.
                    if(playlistAssetFolder != null && !"".equals(playlistAssetFolder)) {
                        nameBuilder.append(playlistAssetFolder);
                        nameBuilder.append("/");
                    }
                    nameBuilder.append(itemFileName);

                    // Open the file descriptor
                    String assetFilename = nameBuilder.toString();
                    // openFd throws IOException for a missing asset and also for one stored
                    // compressed, because only uncompressed assets can be opened as file
                    // descriptors.
                    assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetFilename)});
                }
                catch(IOException ioex) {
                    // Failed to open the asset
                    ioex.printStackTrace();
                    trackInfoTask = null;
                    trackInfoItem = null;
                    if(handler!=null) {
                        // The task was never started, so its references are cleared here and the
                        // error is reported from a posted runnable.
                        handler.post(new AssetErrorRunnable(this, currentItem));
                    }
                }
                return;
            }

            // Get the metadata from the stream
            StreamMetadataTask streamTask = new StreamMetadataTask(trackInfoListener);
            trackInfoTask = streamTask;
            streamTask.execute(new String[] {currentItem.uri});
        }
    }

    /**
     * Creates the adapter on first use, or points the existing one at the current playlist, then
     * restores the saved scroll row and plays a requested track. The launch intent's index takes
     * priority over a pending start. Either one plays only when the service is stopped, or paused
     * on a different playlist. The requested index is consumed even when nothing plays.
     */
    private void refreshPlaylistView() {
        if(recyclerView==null) {
            return;
        }

        if(recyclerView.getAdapter()==null) {
            TrackListAdapter adapter = new TrackListAdapter(this, this, this, playlist);
            recyclerView.setAdapter(adapter);
        }
        else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the scroll position
        restoreScrollPosition();

        // If the playlist instance is playing, play the same track
        if(playlist != null && audioService != null) {
            if(autoPlayTrackIndex>=0) {
                boolean playlistEqualToAudioService = playlist.isSameAs(audioService.getPlaylist());
                // Example: the service is paused on this same playlist, so playTrackAt is skipped
                // and the paused track keeps its place; paused on another screen's list, the
                // requested track plays.
                if(audioService.isStopped() || (audioService.isPaused() && !playlistEqualToAudioService)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else {
                // Without a pending start the method returns here, before clearing anything.
                if(!startPlaybackPending) {
                    return;
                }
                boolean playlistEqualToAudioService = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !playlistEqualToAudioService)) {
                    playTrackAt(0);
                }
            }
            startPlaybackPending = false;
        }
    }

    /**
     * Reads listIndex, default 0, from this activity's own preferences, which saveScrollPosition
     * writes, and scrolls the layout manager to it.
     */
    private void restoreScrollPosition() {
        // Load the collection of preferences
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs!=null) {
            int scrollToIndex = prefs.getInt("listIndex", 0);

            // Set the layout manager's scroll position
            if(layoutManager != null) {
                layoutManager.scrollToPosition(scrollToIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when the layout manager reports -1 because no row is
     * fully visible, so -1 is never stored.
     */
    private void saveScrollPosition() {
        if(layoutManager != null) {
            int visibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(visibleIndex==-1) {
                visibleIndex = 0;
            }

            // Save the preferred list position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", visibleIndex);
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to load the JSON file, passing the maximum age in milliseconds.
     * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second one triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.mivorio.dev230101.app298737.Audio33107.PlaylistManager.action.LOAD", null, this,
                Audio33107_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev230101.app298737.PlaylistManager.extra.FILENAME", "Audio33107_playlist.json");
        loadIntent.putExtra("com.mivorio.dev230101.app298737.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Places a playlist carrying this screen's path, modes and owner, built here without tracks,
     * into the manager's shared slot. It then starts the EXPAND action with the ids of the four
     * track arrays, the target file name and a request to save afterwards. The spinner runs until
     * PLAYLIST_EXPANDED, or until an ERROR status of ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev230101.app298737.Audio33107.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio33107_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio33107/playlist_0";
        expander.sortMode = Playlist.SortMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The shared slot is filled before the service is started, so it already holds this
        // screen's settings when the EXPAND intent is handled.
        Audio33107_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev230101.app298737.PlaylistManager.extra.FILES_RES_ID", R.array.Audio33107_track_files);
        expandIntent.putExtra("com.mivorio.dev230101.app298737.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio33107_track_titles);
        expandIntent.putExtra("com.mivorio.dev230101.app298737.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio33107_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev230101.app298737.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio33107_track_types);
        expandIntent.putExtra("com.mivorio.dev230101.app298737.PlaylistManager.extra.FILENAME", "Audio33107_playlist.json");
        expandIntent.putExtra("com.mivorio.dev230101.app298737.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshProgress();
    }

    /**
     * Puts the current playlist into the manager's shared slot and sends SAVE for the same JSON
     * file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev230101.app298737.Audio33107.PlaylistManager.action.SAVE", null, this,
                Audio33107_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev230101.app298737.PlaylistManager.extra.FILENAME", "Audio33107_playlist.json");
        Audio33107_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdsHelper.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops playback when the screen is left but not when it rotates. Example: created at
     * ROTATION_0 and paused at ROTATION_90 during a rotation, playback continues; paused at
     * ROTATION_0 by leaving the screen, it stops. The method also saves the list position and
     * resets configChanging.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Stop playback when leaving the screen, unless only the rotation changed
        if(audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if(display != null) {
                int rotation = display.getRotation();
                if(startRotation == rotation) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
        }
        saveScrollPosition();
        configChanging = false;
    }

    /**
     * Acts only for expandable playlists: an EXPANDED status expands again, a SAVED status reloads
     * with a one-day (86,400,000 ms) age limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdsHelper.refresh();
            PlaylistStatus status = Audio33107_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Called when the user sends the activity to the background, for example with the home key,
     * before onPause; playback is stopped unless a configuration change is under way.
     */
    @Override
    protected void onUserLeaveHint() {
        if(audioService != null && !configChanging && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
    }

    /**
     * Writes every key that onCreate reads back. The dialog's scroll offset is captured only while
     * dialog 2 is showing; otherwise TrackInfoScrollY is not written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the track info states
        if(trackInfoItem!=null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView!=null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView!=null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * One listener serves both OK and Cancel, so it must check which; dismissing with back or an
     * outside touch calls the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener dialogListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, dialogListener)
                .setNegativeButton(android.R.string.cancel, dialogListener).setOnCancelListener(cancelListener).create().show();
    }


    /**
     * Set only in onCreateOptionsMenu; null until the menu exists, or when the refresh item was
     * removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a spinner was requested before the refresh item existed; onCreateOptionsMenu
     * starts the spinner when it sees the flag.
     */
    private boolean refreshProgressActive;
    private boolean needRefreshAction;

    /**
     * Example: expandPlaylist called from onCreate runs before the menu is built, so the flag
     * becomes true; once onCreateOptionsMenu finds the item it calls this again, the spinner is
     * attached and the flag becomes false.
     */
    private void startRefreshProgress() {
        // Show progress now, or remember to show it once the menu item exists
        boolean showWhenReady;
        if(refreshMenuItem!=null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            showWhenReady = false;
        }
        else {
            showWhenReady = true;
        }
        refreshProgressActive = showWhenReady;
    }

    /**
     * Removes the action view if the item exists and clears the deferred request in either case.
     */
    private void stopRefreshProgress() {
        if(refreshMenuItem!=null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshProgressActive = false;
    }

    // Brings the cache states of the playlist items in line with storage and playback
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; the task reads the activity's playlist and both services
         * directly from its background thread.
         */
        Audio33107 activity;

        /**
         * Walks the playlist and corrects each cached item's state. A downloaded flag whose file
         * is missing on available storage is cleared; a DOWNLOADED status becomes the flag when
         * the file exists, or NONE when it does not. QUEUED items are downloaded if allowed, and
         * PLAYING or STREAMING on any row other than the service's current track becomes STOPPED.
         * The current track then gets STREAMING, PLAYING or PAUSED from the service state.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if(playlist != null && activity.audioCacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                // Storage also counts as available when mounted read-only, because this check only
                // needs to see whether the cached files exist.
                boolean storageAvailable = Environment.MEDIA_MOUNTED.equals(externalStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                boolean downloadAllowed = DownloadPolicy.isDownloadAllowed();
                if(activity.audioService != null) {
                    boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if(playingPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else {
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked before each item, so the cancel(true) in onStop ends
                    // the walk early.
                    for(int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if(audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent;
                            if(currentItem != null && audioItem.uri != null && currentItem.uri != null) {
                                // Uris are compared after normalizeUri and ignoring case, so two
                                // spellings that normalize to the same text mark the row as
                                // current.
                                isCurrent = AudioItem.normalizeUri(audioItem.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            }
                            else {
                                isCurrent = false;
                            }
                            if(activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if(cacheItem.downloaded) {
                                    if(!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if(cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if(storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                if(downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
                                    if(audioItem.isDownloadable() && !audioItem.trackType.isLive()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                }
                                else if((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!playingPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            if(playingPlaylist && isCurrent) {
                                CacheItem.CacheStatus playbackStatus;
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        playbackStatus = CacheItem.CacheStatus.STREAMING;
                                    }
                                    else {
                                        playbackStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                }
                                else {
                                    // A current track that is neither playing nor paused keeps its
                                    // cache status; continue skips setting the changed flag for
                                    // it.
                                    if(!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playbackStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, playbackStatus);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without an audio service only the downloaded flag and the DOWNLOADED status
                    // are reconciled, and playback statuses are left as they are.
                    int count = activity.playlist.size();
                    changed = false;
                    for(int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if(audioItem != null) {
                            String uri = audioItem.uri;
                            if(activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if(cacheItem.downloaded) {
                                    if(storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                }
                                else {
                                    if(cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if(storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Runs on the main thread with the Boolean boxed from changed, and rebinds the list only
         * when the walk changed something and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if(!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
