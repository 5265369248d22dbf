package com.mivorio.dev230101.app298737;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Bound and started service that plays the tracks of one playlist with a MediaPlayer. Asset
 * tracks are read from the playlist's asset folder, other tracks from their uri. It answers the
 * PLAY, PAUSE, STOP, PREV and NEXT actions and reports every change as a local broadcast.
 */
public class AudioService extends Service {

    private enum State { STOPPED, PREPARING, PLAYING, PAUSED }

    // Set by the screen before it sends an action, and sent back with STATE_CHANGED
    public int playerType;

    private Playlist playlist;
    private AudioItem currentItem;
    private boolean autoPlay;
    private State state = State.STOPPED;
    private MediaPlayer mediaPlayer;
    private LocalBroadcastManager broadcastManager;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The service that sent a PLAYLIST_LOAD_INTENT and waits for playlistLoaded to hand over the
     * playlist with waitingPlaylistId. The playlist manager calls playlistLoaded on its worker
     * thread, so the hand-over is posted to the main thread.
     */
    private static volatile AudioService waitingService;
    private String waitingPlaylistId;
    private int waitingTrackIndex;

    public String getPlayAction() {
        return "com.mivorio.dev230101.app298737.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.mivorio.dev230101.app298737.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.mivorio.dev230101.app298737.audio.action.STOP";
    }

    public String getPrevAction() {
        return "com.mivorio.dev230101.app298737.audio.action.PREV";
    }

    public String getNextAction() {
        return "com.mivorio.dev230101.app298737.audio.action.NEXT";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        playerType = intent.getIntExtra("com.mivorio.dev230101.app298737.extra.PLAYER_TYPE", playerType);
        if(getPlayAction().equals(action)) {
            int trackIndex = intent.getIntExtra("com.mivorio.dev230101.app298737.extra.TRACK_INDEX", 0);
            String playlistId = intent.getStringExtra("com.mivorio.dev230101.app298737.extra.PLAYLIST_ID");
            if(playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // This service does not hold the playlist: have it loaded, and play the track once
                // playlistLoaded hands it over
                PendingIntent loadIntent = intent.getParcelableExtra("com.mivorio.dev230101.app298737.extra.PLAYLIST_LOAD_INTENT");
                if(loadIntent != null) {
                    waitingPlaylistId = playlistId;
                    waitingTrackIndex = trackIndex;
                    waitingService = this;
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        waitingService = null;
                    }
                }
            }
            else {
                play(trackIndex);
            }
        }
        else if(getPauseAction().equals(action)) {
            if(state == State.PLAYING) {
                mediaPlayer.pause();
                handler.removeCallbacks(positionUpdater);
                setState(State.PAUSED);
            }
        }
        else if(getStopAction().equals(action)) {
            stopPlayback();
        }
        else if(getPrevAction().equals(action)) {
            if(playlist != null) {
                play(playlist.previous());
            }
        }
        else if(getNextAction().equals(action)) {
            if(playlist != null) {
                play(playlist.next(Playlist.AdvanceMode.MANUAL));
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if(waitingService == this) {
            waitingService = null;
        }
        super.onDestroy();
    }

    public static void playlistLoaded(final Playlist loadedPlaylist) {
        final AudioService service = waitingService;
        if(service != null && loadedPlaylist != null && service.waitingPlaylistId.equals(loadedPlaylist.id)) {
            waitingService = null;
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.setPlaylist(loadedPlaylist);
                    service.play(service.waitingTrackIndex);
                }
            });
        }
    }

    // An expanded playlist is handed over to a waiting service like a loaded one
    public static void playlistExpanded(Playlist expandedPlaylist) {
        playlistLoaded(expandedPlaylist);
    }

    /**
     * A paused track resumes when asked to play again. An index the playlist does not hold (the
     * play button sends -1 when no track is selected) starts the first track.
     */
    private void play(int index) {
        if(playlist == null) {
            return;
        }
        if(!playlist.isValidIndex(index)) {
            index = 0;
        }
        AudioItem item = playlist.getItem(index);
        if(item == null) {
            return;
        }
        if(state == State.PAUSED && AudioItem.isSame(item, currentItem)) {
            mediaPlayer.start();
            setState(State.PLAYING);
            handler.post(positionUpdater);
            return;
        }

        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setOnErrorListener(errorListener);
        try {
            if(item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(playlist.assetFolder + "/" + item.uri);
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            }
            else {
                mediaPlayer.setDataSource(item.uri);
            }
            mediaPlayer.prepareAsync();
            setState(State.PREPARING);
        } catch (IOException e) {
            fail();
            return;
        }
        broadcastManager.sendBroadcast(newBroadcast("com.mivorio.dev230101.app298737.broadcast.TRACK_CHANGED"));
        broadcastManager.sendBroadcast(newBroadcast("com.mivorio.dev230101.app298737.broadcast.NOW_PLAYING_TEXT_CHANGED"));
    }

    public void stopPlayback() {
        releasePlayer();
        setState(State.STOPPED);
        stopSelf();
    }

    // Broadcasts the error for the current track and stops
    private void fail() {
        broadcastManager.sendBroadcast(newBroadcast("com.mivorio.dev230101.app298737.broadcast.ERROR")
                .putExtra("com.mivorio.dev230101.app298737.extra.ERROR_MESSAGE", getString(R.string.error_playing_track, getTrackName())));
        stopPlayback();
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionUpdater);
        if(mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void setState(State newState) {
        if(state != newState) {
            state = newState;
            broadcastManager.sendBroadcast(newBroadcast("com.mivorio.dev230101.app298737.broadcast.STATE_CHANGED")
                    .putExtra("com.mivorio.dev230101.app298737.extra.STATE", state.name())
                    .putExtra("com.mivorio.dev230101.app298737.extra.PLAYER_TYPE", playerType));
        }
    }

    private Intent newBroadcast(String action) {
        Intent broadcast = new Intent(action);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        return broadcast;
    }

    // Sends the position and the track's duration, both in milliseconds, every second while a track plays
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if(state == State.PLAYING) {
                broadcastManager.sendBroadcast(newBroadcast("com.mivorio.dev230101.app298737.broadcast.POSITION_CHANGED")
                        .putExtra("com.mivorio.dev230101.app298737.extra.SEEK_POSITION", mediaPlayer.getCurrentPosition())
                        .putExtra("com.mivorio.dev230101.app298737.extra.DURATION", mediaPlayer.getDuration()));
                handler.postDelayed(this, 1000);
            }
        }
    };

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            mp.start();
            setState(State.PLAYING);
            handler.post(positionUpdater);
        }
    };

    // A finished track advances by the playlist's repeat mode; -1 means the playlist has ended
    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            int nextIndex = playlist != null ? playlist.next(Playlist.AdvanceMode.AUTOMATIC) : -1;
            if(nextIndex == -1) {
                stopPlayback();
            }
            else {
                play(nextIndex);
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            fail();
            return true;
        }
    };

    public Playlist getPlaylist() {
        return playlist;
    }

    // With auto play on, a new playlist starts at its current track
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if(autoPlay && playlist != null) {
            play(playlist.getCurrentIndex());
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    // A track being prepared counts as playing
    public boolean isPlaying() {
        return state == State.PLAYING || state == State.PREPARING;
    }

    public boolean isPaused() {
        return state == State.PAUSED;
    }

    public boolean isStopped() {
        return state == State.STOPPED;
    }

    public boolean isActive() {
        return state != State.STOPPED;
    }

    public boolean isStreaming() {
        return isPlaying() && currentItem != null && currentItem.hasUrl();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    // The position in milliseconds, or -1 when no track is playing or paused
    public int getPosition() {
        return state == State.PLAYING || state == State.PAUSED ? mediaPlayer.getCurrentPosition() : -1;
    }

    public int getPlaybackPosition() {
        return Math.max(getPosition(), 0);
    }

    public String getNowPlayingText() {
        if(isActive() && currentItem != null) {
            return getTrackName();
        }
        return getString(R.string.no_track);
    }

    // The current track's title, or its uri when it has none
    private String getTrackName() {
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
