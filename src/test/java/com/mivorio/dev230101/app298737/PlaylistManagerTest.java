/*
 * Tests the playlist manager's SAVE, LOAD, EXPAND and CANCEL actions, along with Playlist's next
 * and previous rules. Intents go through ServiceHost, and each action is judged by the status that
 * the manager stores plus the local broadcasts recorded in order. playlist() builds a two-track
 * seed whose lastModified sets its age, and FILE is the one file that saves and loads share. The
 * screen tests run Audio33107 through a whole lifecycle twice, showing that the first start
 * expands and saves while the second loads the saved file.
 */
package com.mivorio.dev230101.app298737;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts carry the screen name in their prefix; extras do not, so the two
     * prefixes differ.
     */
    private static final String PREFIX = "com.mivorio.dev230101.app298737.Audio33107.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev230101.app298737.PlaylistManager.extra.";
    private static final String FILE = "Audio33107_playlist.json";
    /**
     * One day in milliseconds, 86,400,000; used both to age playlists and as a max age.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private List<Intent> broadcasts;

    @Before
    public void listen() {
        // Registered before any intent is run, so each broadcast from every action is captured in
        // order.
        broadcasts = host.record(PREFIX + "broadcast.", "ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
    }

    private Intent intent(String action, String fileName) {
        return new Intent(PREFIX + "action." + action, null, app, Audio33107_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", fileName);
    }

    /** Starts the intent as Android would; returns the stored status and the last broadcast. */
    private String run(Intent intent) {
        app.startService(intent);
        host.run();
        // Takes only the last broadcast, so every action run this way must send at least one;
        // otherwise get throws.
        Intent last = broadcasts.get(broadcasts.size() - 1);
        return Audio33107_PlaylistManager.getStatus(app) + " " + last.getAction().replace(PREFIX + "broadcast.", "");
    }

    /**
     * Two tracks, one asset and one live URL, with ALL_TRACKS and SHUFFLE; the caller picks
     * lastModified to set the playlist's age.
     */
    private Playlist playlist(long lastModified) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("tones", "Tones");
        expander.path = "Audio33107/playlist_0";
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        expander.setTracks(new String[] {"a.wav", "http://h/b"}, new String[] {"A", "B"}, new String[] {"", "d"}, new String[] {"asset", "live"});
        Playlist playlist = expander.build();
        playlist.lastModified = lastModified;
        return playlist;
    }

    @Test
    public void saveThenFreshLoadReadsTheSamePlaylistBack() {
        // One second old, well inside the default max age of 24 hours.
        Playlist saved = playlist(System.currentTimeMillis() - 1000);
        saved.setCurrentIndex(1);
        Audio33107_PlaylistManager.setCurrentPlaylist(saved);
        assertEquals("SAVED PLAYLIST_SAVED", run(intent("SAVE", FILE)));

        // Clearing the held playlist means the loaded one can only come from the file.
        Audio33107_PlaylistManager.setCurrentPlaylist(null);
        // Without a max age the manager's 24-hour default applies
        assertEquals("FRESH PLAYLIST_LOADED", run(intent("LOAD", FILE)));
        Playlist loaded = Audio33107_PlaylistManager.getCurrentPlaylist();
        // A new object that still matches on identity, items, position, time stamp, folder and
        // modes.
        assertNotSame(saved, loaded);
        assertTrue(loaded.isSameAs(saved));
        assertEquals(saved.items, loaded.items);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(saved.lastModified, loaded.lastModified);
        assertEquals("Audio33107/playlist_0 ALL_TRACKS SHUFFLE", loaded.assetFolder + " " + loaded.repeatMode + " " + loaded.shuffleMode);
    }

    @Test
    public void loadWithoutAUsablePlaylistSaysWhy() throws Exception {
        // Saved two days old and loaded with a one-day max age, so the load is refused as STALE.
        Audio33107_PlaylistManager.setCurrentPlaylist(playlist(System.currentTimeMillis() - 2 * DAY));
        run(intent("SAVE", FILE));
        assertEquals("STALE PLAYLIST_NOT_LOADED", run(intent("LOAD", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY)));

        assertEquals("NOT_FOUND PLAYLIST_NOT_LOADED", run(intent("LOAD", "missing.json")));

        // Overwrites the saved file with text that is not JSON, so the file exists but cannot be
        // parsed.
        try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("<playlist/>".getBytes("UTF-8"));
        }
        assertEquals("ERROR_LOADING PLAYLIST_NOT_LOADED", run(intent("LOAD", FILE)));
    }

    @Test
    public void expandBuildsTheTrackArraysAndSavesWhenAsked() throws Exception {
        // lastModified 0 is enough here, because expansion replaces the tracks.
        Playlist seed = playlist(0);
        Audio33107_PlaylistManager.setCurrentPlaylist(seed);
        Intent expand = intent("EXPAND", FILE)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio33107_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio33107_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio33107_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio33107_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // The status and last broadcast show the save, and the first broadcast shows that
        // expansion came before it.
        assertEquals("SAVED PLAYLIST_SAVED", run(expand));
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());

        Playlist expanded = Audio33107_PlaylistManager.getCurrentPlaylist();
        // The three resource tracks replace the seed's two, while the id, asset folder and repeat
        // mode are kept.
        assertTrue(expanded.isSameAs(seed));
        assertEquals(3, expanded.size());
        assertEquals("tone_2.wav Middle tone true", expanded.getItem(1).uri + " " + expanded.getItem(1).title + " " + expanded.getItem(1).isAsset());
        assertEquals("Audio33107/playlist_0 ALL_TRACKS", expanded.assetFolder + " " + expanded.repeatMode);

        // Reading the file back independently shows that the save wrote the expanded items.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, FILE);
        assertEquals(expanded.items, new Playlist(loader, app).items);
    }

    @Test
    public void cancelStopsTheQueuedLoadAndExpansion() {
        Audio33107_PlaylistManager.setCurrentPlaylist(playlist(0));
        Audio33107_PlaylistManager manager = host.get(Audio33107_PlaylistManager.class);
        // The cancel is handled on the main thread before the worker reaches the load and the
        // expansion, which must then report the cancel once each and nothing else
        manager.onStartCommand(intent("CANCEL", null), 0, 1);
        manager.onStartCommand(intent("LOAD", FILE), 0, 2);
        // deliver also runs the worker's looper, which processes the queued LOAD and then the
        // EXPAND.
        host.deliver(intent("EXPAND", FILE));
        // The manager's local broadcasts are delivered on the main looper.
        ServiceHost.idleMain();
        assertEquals(2, broadcasts.size());
        assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
    }

    /**
     * Runs a full screen lifecycle, from setup to destroy, and returns its track adapter for
     * inspection afterwards.
     */
    private RecyclerView.Adapter start() {
        host.bind(SoundboardService.class, "com.mivorio.dev230101.app298737.soundboard.action.START");
        host.bind(AudioCacheService.class);
        ActivityController<Audio33107> controller = Robolectric.buildActivity(Audio33107.class).setup();
        host.run();
        RecyclerView.Adapter adapter = ((RecyclerView) controller.get().findViewById(R.id.recycler)).getAdapter();
        controller.pause().stop().destroy();
        host.run();
        return adapter;
    }

    @Test
    public void expandableScreenExpandsOnFirstStartAndLoadsLater() throws Exception {
        // Marks the screen's playlist as one that can be expanded from resources.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("com.mivorio.dev230101.app298737.pref.PLAYLIST_EXPANDABLE", true).commit();
        RecyclerView.Adapter adapter = start();
        // The last save is onStop's
        assertEquals(" PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED PLAYLIST_SAVED", actions());
        assertEquals(3, adapter.getItemCount());

        // Marks the saved playlist, so the next screen can only show it by loading it
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, FILE);
        Playlist stored = new Playlist(loader, app);
        stored.items.get(0).title = "Loaded";
        new Playlist.PlaylistLoader(stored).save(app, FILE);

        broadcasts.clear();
        adapter = start();
        // The action list is the failure message, so a wrong sequence shows in the report.
        assertTrue(actions(), actions().startsWith(" PLAYLIST_LOADED"));
        assertEquals("Loaded", ((AudioItem) ((TrackListAdapter) adapter).getItem(0)).title);
    }

    private String actions() {
        StringBuilder actions = new StringBuilder();
        for (Intent broadcast : broadcasts) {
            actions.append(' ').append(broadcast.getAction().replace(PREFIX + "broadcast.", ""));
        }
        return actions.toString();
    }

    @Test
    public void nextFollowsTheRepeatModeOnlyWhenATrackEnds() {
        Playlist playlist = playlist(0);
        // From index 0 of two tracks, previous wraps to the last, index 1.
        assertEquals(1, playlist.previous());
        // Under ALL_TRACKS, an automatic advance from the last track wraps to 0.
        assertEquals(0, playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(1, playlist.next(Playlist.AdvanceMode.MANUAL));
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // With repeat OFF, an automatic advance past the last track gives -1 and leaves the index
        // at 1.
        assertEquals(-1, playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(1, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats index 1 only on an automatic advance; a manual next still moves on and
        // wraps to 0.
        assertEquals(1, playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, playlist.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(1, playlist.previous());
    }
}
