/*
 * Drives playback end to end through the soundboard screen. SoundboardService and
 * AudioCacheService run under ServiceHost, which connects their bindings and delivers started
 * intents. Each test launches the screen, acts through rows, buttons, context items or time, and
 * then calls host.run() so that intents, broadcasts and the main looper settle before the
 * assertions. Because every data source gets the same 2500 ms medium, the track ends and the
 * repeat behaviour can be reached at exact clock offsets.
 */
package com.mivorio.dev230101.app298737;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Surface;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * Playback through the soundboard screen, with the services run as Android would (ServiceHost) and
 * every track a 2.5 s medium of Robolectric's MediaPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Common prefix of the app's actions, extras and broadcasts, so each test names only the
     * suffix.
     */
    private static final String APP = "com.mivorio.dev230101.app298737.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private List<String> broadcasts;
    /**
     * A medium lasting 2500 ms with no preparation delay; the error test schedules an error on
     * this same object.
     */
    private final ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(2500, 0);
    private ActivityController<Audio33107> controller;
    private SoundboardService service;

    @Before
    public void setUp() {
        // Every data source resolves to the one medium above, whatever its URI, so all three
        // tracks last 2.5 s.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> media);
        // Recording starts before launch, so the broadcasts sent while the screen starts and on
        // the first tap are captured; names have the prefix stripped, for example "STATE_CHANGED".
        broadcasts = host.recordNames(APP + "broadcast.", "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR");
    }

    /**
     * Bindings are registered before setup(), so a bindService made while the activity starts is
     * connected to the real service binders.
     */
    private void launch() {
        service = host.bind(SoundboardService.class, APP + "soundboard.action.START");
        host.bind(AudioCacheService.class);
        controller = Robolectric.buildActivity(Audio33107.class).setup();
        host.run();
    }

    private void tapTrack(int index) {
        ((RecyclerView) controller.get().findViewById(R.id.recycler)).getChildAt(index).performClick();
        host.run();
    }

    private void click(int id) {
        controller.get().findViewById(id).performClick();
        host.run();
    }

    /**
     * Moves the main looper's clock, which drives the shadow player's progress, completion and
     * scheduled errors, and then delivers whatever that started.
     */
    private void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run();
    }

    // The track the service plays, or its state when it plays none
    private String playing() {
        return service.isPlaying() ? service.getCurrentItem().uri : service.isPaused() ? "paused" : "stopped";
    }

    @Test
    public void tappedTrackPlaysAndMovesTheProgress() {
        launch();
        tapTrack(1);
        assertEquals("tone_2.wav", playing());
        // Reads the service's player directly, to check that the shadow reached STARTED and not
        // only the service's own flag.
        MediaPlayer player = ReflectionHelpers.getField(service, "mediaPlayer");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertTrue(broadcasts.containsAll(Arrays.asList("STATE_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED")));
        assertEquals("Middle tone", service.getNowPlayingText());

        advance(1000);
        assertEquals("0:01", ((TextView) controller.get().findViewById(R.id.time_current)).getText().toString());
        SeekBar seekBar = controller.get().findViewById(R.id.seek_bar);
        // The bar's maximum is the track's duration, so it stands in the same second as the time
        assertEquals(2500, seekBar.getMax());
        // Integer division lets progress fall anywhere from 1000 to 1999 ms, since the exact value
        // depends on when the screen last updated.
        assertEquals(1, seekBar.getProgress() / 1000);
    }

    @Test
    public void buttonsDrivePlayback() {
        launch();
        tapTrack(0);
        advance(500);
        click(R.id.pause);
        assertEquals("paused", playing());
        click(R.id.play);
        assertEquals("tone_1.wav", playing());
        // Resumed where it paused, not started again
        assertTrue(service.getPosition() >= 500 && service.getPosition() < 1000);
        click(R.id.next);
        assertEquals("tone_2.wav", playing());
        // From tone_2, the first prev goes to tone_1 and the second wraps from the first track to
        // the last, tone_3.
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("tone_3.wav", playing());
        click(R.id.stop);
        assertEquals("stopped", playing());
        assertEquals(app.getString(R.string.no_track), service.getNowPlayingText());
    }

    private void contextItem(int group, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        controller.get().onContextItemSelected(item);
        host.run();
    }

    @Test
    public void contextMenuPlaysPausesAndStopsOnlyTheCurrentTrack() {
        launch();
        // Group 14 with item 1 starts the second row; the later calls show that the row index sent
        // with a pause or stop item does not pick the track.
        contextItem(14, 1);
        assertEquals("tone_2.wav", playing());
        // Pause and stop act on the track that plays, not on another row
        contextItem(16, 0);
        assertEquals("tone_2.wav", playing());
        contextItem(16, 1);
        assertEquals("paused", playing());
        contextItem(15, 1);
        contextItem(17, 1);
        assertEquals("stopped", playing());
    }

    @Test
    public void finishedTrackAdvancesByTheRepeatModeSetOnTheScreen() {
        launch();
        tapTrack(2);
        // tone_3 is the last track; at 2500 ms it ends and, under the starting repeat mode,
        // nothing follows.
        advance(2500);
        assertEquals("stopped", playing());

        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        tapTrack(2);
        // At 3000 ms the track has ended once at 2500 and restarted, so it is 500 ms into tone_3
        // again.
        advance(3000);
        assertEquals("tone_3.wav", playing());

        click(R.id.indicator_repeat);
        // The next mode is picked 500 ms into tone_3; 2000 ms more reaches its end at 2500, and
        // playback wraps to the first track.
        advance(2000);
        assertEquals("tone_1.wav", playing());
    }

    @Test
    public void rotationKeepsPlayingAndLeavingStops() {
        launch();
        tapTrack(0);
        // Rotating and then recreating gives a configuration change, through which the service
        // keeps playing.
        shadowOf(controller.get().getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        controller.recreate();
        host.run();
        assertEquals("tone_1.wav", playing());

        // Pausing the activity, unlike recreating it, stops playback.
        controller.pause();
        host.run();
        assertEquals("stopped", playing());
    }

    @Test
    public void playForAnUnheldPlaylistLoadsItAndPlaysTheTrack() throws Exception {
        // Saves a playlist with the id "other" to the manager's file, so the only way the audio
        // service gets it is by loading that file.
        Resources res = app.getResources();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("other", "Other");
        expander.path = "Audio33107/playlist_0";
        expander.setTracks(res.getStringArray(R.array.Audio33107_track_files), res.getStringArray(R.array.Audio33107_track_titles),
                res.getStringArray(R.array.Audio33107_track_descriptions), res.getStringArray(R.array.Audio33107_track_types));
        new Playlist.PlaylistLoader(expander.build()).save(app, "Audio33107_playlist.json");
        Intent load = Audio33107_PlaylistManager.createLoadIntent(app, "Audio33107_playlist.json");

        // The PLAY asks for track index 2 of a playlist the service does not hold, and passes a
        // pending intent that starts the manager's load.
        app.startService(new Intent(APP + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(APP + "extra.TRACK_INDEX", 2)
                .putExtra(APP + "extra.PLAYLIST_ID", "other")
                .putExtra(APP + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)));
        // run() keeps delivering intents that the handled ones start, so a load started through
        // the pending intent is handled within this call.
        host.run();

        AudioService audioService = host.get(AudioService.class);
        assertEquals("other", audioService.getPlaylist().id);
        assertTrue(audioService.isPlaying());
        assertEquals("tone_3.wav", audioService.getCurrentItem().uri);
    }

    @Test
    public void mediaPlayerErrorShowsAsStatusText() {
        // Errors at 500 ms into the medium, which then applies to whichever track is tapped.
        media.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        launch();
        tapTrack(0);
        advance(500);
        assertEquals("stopped", playing());
        // Track 0's title is "Low tone", and the failed track's title is shown in the title view.
        assertEquals("Unable to play Low tone", ((TextView) controller.get().findViewById(R.id.track_title)).getText().toString());
    }
}
