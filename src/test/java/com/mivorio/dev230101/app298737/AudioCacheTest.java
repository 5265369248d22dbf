/*
 * Robolectric tests of the audio cache. AudioCacheService is run through a ServiceHost and
 * downloads from an HttpServer on a free loopback port, which answers every path with BODY and
 * counts requests. The tests check the cache state, the file on disk and the order of AudioCache
 * broadcasts. setUp and tearDown clear static registries so one test never sees another's maps or
 * receivers. Helpers start service actions, launch Audio33107 with or without a cache binding,
 * pick context menu groups and poll for work that finishes on other threads.
 */
package com.mivorio.dev230101.app298737;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev230101.app298737.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/** The cache jobs: services run by ServiceHost, downloads from a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix shared by the app's actions, extras and broadcast names.
     */
    private static final String X = "com.mivorio.dev230101.app298737.";
    private static final byte[] BODY = "audio bytes".getBytes();
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private List<String> broadcasts;
    /**
     * Counted by the server, so tests can prove whether a second fetch happened.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private String url;

    @Before
    public void setUp() throws Exception {
        resetStatics();
        // Port 0 lets the system pick a free port; the real port is read back into url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, BODY.length);
            exchange.getResponseBody().write(BODY);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";

        // Collects the suffixes of these broadcasts in order of arrival, for example DOWNLOADED
        // followed by ALREADY_IN_CACHE.
        broadcasts = host.recordNames(X + "AudioCache.broadcast.", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED");
    }

    @After
    public void tearDown() {
        server.stop(0);
        resetStatics();
    }

    /** Statics outlive a test: the registry, and the receivers of its services and screens. */
    private static void resetStatics() {
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    private void start(String action, String extra, String value) {
        // Keys are built from X: the action DOWNLOAD with the extra FROM_URI becomes X +
        // "AudioCache.action.DOWNLOAD" carrying X + "extra.FROM_URI".
        Intent intent = new Intent(X + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(X + "extra." + extra, value);
        app.startService(intent);
        // Runs the service so the action has been handled before the caller asserts.
        host.run();
    }

    /** Idles the main looper until the condition holds: AsyncTasks run on their own threads. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // At most 300 rounds of 10 ms, about three seconds, before the final assertion decides.
        for (int i = 0; i < 300 && !condition.call(); i++) {
            Thread.sleep(10);
            // Lets results posted to the main looper by the background work run.
            ServiceHost.idleMain();
        }
        assertTrue(condition.call());
    }

    private Audio33107 launch(boolean bindCache) {
        // The activity binds the soundboard service by this action, so the binding has to be set
        // up first.
        host.bind(SoundboardService.class, X + "soundboard.action.START");
        if (bindCache) {
            host.bind(AudioCacheService.class);
        } else {
            // Makes binding to the cache service fail, so the activity has to reach it by starting
            // it.
            shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
        }
        Audio33107 activity = Robolectric.buildActivity(Audio33107.class).setup().get();
        host.run();
        // The first track becomes a downloadable one
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        // Points the first row at the local server, so the menu actions download BODY from it.
        playlist.getItem(0).uri = url;
        playlist.getItem(0).trackType = AudioItem.TrackType.FILE;
        return activity;
    }

    /** host.run, holding back intents like held; returns the last held. */
    private Intent runHolding(Intent held) {
        Intent last = null;
        Intent intent;
        ServiceHost.idleMain();
        // Started intents are taken in order. Delivering one can start others, so the looper is
        // idled after each delivery.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // filterEquals ignores extras, so every PLAY intent for AudioService matches held and
            // is kept back.
            if (intent.filterEquals(held)) {
                last = intent;
            } else {
                host.deliver(intent);
            }
            ServiceHost.idleMain();
        }
        return last;
    }

    private static void menu(Audio33107 activity, int group) {
        // Only the group id is set; the tests select actions by group alone.
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    @Test
    public void downloadFillsCacheThenAnswersAlreadyInCache() throws Exception {
        // The first DOWNLOAD fetches the file. The second must be answered from the cache, which
        // is why requests stays at 1.
        start("DOWNLOAD", "FROM_URI", url);
        AudioCacheService service = host.get(AudioCacheService.class);
        File file = new File(service.getFilePath(url));
        assertEquals(AudioCacheMap.cacheDirectory, file.getParent());
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertEquals(CacheStatus.DOWNLOADED, service.getItem(url).status);
        assertTrue(service.getItem(url).downloaded);

        start("DOWNLOAD", "FROM_URI", url);
        assertEquals(1, requests.get());
        assertEquals(Arrays.asList("DOWNLOADED", "ALREADY_IN_CACHE"), broadcasts);
        // Only a started download holds the service in the foreground
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void savedCacheReloadsWithSameEntries() throws Exception {
        // A map with an ERROR entry and a protected entry is saved, the service is destroyed and
        // the registry is cleared; a fresh service must then read the same states back from t.dat.
        AudioCacheService service = host.get(AudioCacheService.class);
        service.setCurrentFile("t.dat", false);
        host.run();
        service.setStatus("a", CacheStatus.ERROR);
        service.setStatus("b", CacheStatus.DOWNLOADED);
        service.setProtected("b", true);
        start("SAVE_CACHE", "FILENAME", "t.dat");
        service.onDestroy();

        // A new process: no registered maps
        AudioCacheService.putCacheMap("t.dat", null);
        AudioCacheService reloaded = Robolectric.buildService(AudioCacheService.class).create().get();
        reloaded.setCurrentFile("t.dat", false);
        host.run();
        assertEquals(CacheStatus.ERROR, reloaded.getItem("a").status);
        assertEquals(CacheStatus.DOWNLOADED, reloaded.getItem("b").status);
        assertTrue(reloaded.getItem("b").downloaded);
        assertEquals(Arrays.asList("SAVED", "LOADED"), broadcasts);
    }

    @Test
    public void loadOfAnotherFileLeavesItFreeToLoadAgain() throws Exception {
        // The file is written directly, loaded once and closed, and setCurrentFile must then read
        // it again.
        AudioCacheMap saved = new AudioCacheMap(8, null);
        saved.setStatus("a", CacheStatus.ERROR);
        saved.write(app, "x.dat");
        start("LOAD_CACHE", "FILENAME", "x.dat");
        AudioCacheService service = host.get(AudioCacheService.class);
        service.closeCache("x.dat");
        service.setCurrentFile("x.dat", false);
        host.run();
        assertEquals(CacheStatus.ERROR, service.getItem("a").status);
    }

    @Test
    public void bindingMovesToSharedFileAndMergesOldOne() throws Exception {
        // A map stored under the activity's old file name holds an ERROR entry for url. After
        // launch the service must use audio_cache.dat, carry the entry over, delete the old file
        // and mark it as not found.
        AudioCacheMap old = new AudioCacheMap(8, null);
        old.setStatus(url, CacheStatus.ERROR);
        old.write(app, "Audio33107_cache.dat");
        launch(true);
        AudioCacheService service = host.get(AudioCacheService.class);
        assertEquals("audio_cache.dat", service.currentFileName);
        assertEquals(CacheStatus.ERROR, service.getItem(url).status);
        // The old file is removed by background work, hence the polling.
        await(() -> !app.getFileStreamPath("Audio33107_cache.dat").exists());
        assertTrue(AudioCacheService.isMarkedNotFound(app, "Audio33107_cache.dat"));
    }

    @Test
    public void downloadTaggedWithAnotherCacheFileIsRecordedThere() throws Exception {
        // A download started while other.dat is current must be recorded in other.dat, not in the
        // map that is current when it ends. It must also be broadcast once.
        AudioCacheService service = host.get(AudioCacheService.class);
        service.setCurrentFile("other.dat", false);
        host.run();
        service.download(url);
        service.setCurrentFile("audio_cache.dat", false);
        host.run();
        AudioCacheMap other = AudioCacheMap.read(app, "other.dat");
        assertTrue(other.isCached(url));
        assertEquals(CacheStatus.DOWNLOADED, other.getStatus(url));
        assertFalse(service.hasItem(url));
        assertEquals(1, Collections.frequency(broadcasts, "DOWNLOADED"));

        // A key that the current map holds too is reported once
        String url2 = url.replace("song", "other");
        service.setCurrentFile("other.dat", false);
        service.download(url2);
        service.setCurrentFile("audio_cache.dat", false);
        // url2 is now also a key in the current map. The finished download still has to land in
        // other.dat, with one more DOWNLOADED broadcast, for two in all.
        service.setStatus(url2, CacheStatus.QUEUED);
        host.run();
        assertEquals(CacheStatus.DOWNLOADED, AudioCacheMap.read(app, "other.dat").getStatus(url2));
        assertEquals(2, Collections.frequency(broadcasts, "DOWNLOADED"));
    }

    @Test
    public void cacheSyncTaskReconcilesStates() throws Exception {
        // External storage has to read as mounted for the cache directory to be used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host.get(AudioCacheService.class);
        new File(AudioCacheMap.cacheDirectory).mkdirs();
        new File(AudioCacheMap.cacheDirectory, "there.wav").createNewFile();
        AudioCacheMap map = new AudioCacheMap(8, null);
        // Downloaded, file gone
        map.setProtected("tone_1.wav", true);
        map.setFileName("tone_1.wav", "gone.wav");
        // File there, not flagged
        map.setStatus("tone_2.wav", CacheStatus.DOWNLOADED);
        map.setFileName("tone_2.wav", "there.wav");
        // Nothing plays
        map.setStatus("tone_3.wav", CacheStatus.PLAYING);
        // Registered before launch, so the service uses this map instead of reading a file.
        AudioCacheService.putCacheMap("audio_cache.dat", map);
        launch(true);
        // After binding, the sync must drop tone_1, whose file is gone, mark tone_2 as cached and
        // turn PLAYING into STOPPED.
        await(() -> !map.isCached("tone_1.wav") && map.isCached("tone_2.wav")
                && map.getStatus("tone_3.wav") == CacheStatus.STOPPED);
    }

    @Test
    public void contextMenuWhenBound() throws Exception {
        // Each group is checked by its effect: 12 queues url, 13 starts a download and then a
        // cancel for it, 19 deletes the file, 11 downloads and then plays, and 18 is answered with
        // ALREADY_IN_CACHE.
        Audio33107 activity = launch(true);
        AudioCacheService service = host.get(AudioCacheService.class);
        menu(activity, 12);
        assertEquals(CacheStatus.QUEUED, service.getItem(url).status);
        menu(activity, 13);
        // Both intents stay queued. The cancel is read first and never delivered, so the download
        // delivered next completes.
        Intent download = shadowOf(app).getNextStartedService();
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(X + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(url, cancel.getStringExtra(X + "extra.FROM_URI"));
        assertEquals("audio_cache.dat", cancel.getStringExtra(X + "extra.AUDIO_CACHE_FILENAME"));
        host.deliver(download);
        host.run();
        assertTrue(service.isCached(url));
        menu(activity, 19);
        await(() -> broadcasts.contains("DELETED"));

        // Download, then play through AudioService
        menu(activity, 11);
        // The PLAY intent is held back while the cache work runs; getting it shows the download
        // handed playback on. A second request is expected because the first copy was deleted.
        Intent play = runHolding(new Intent(X + "audio.action.PLAY", null, app, AudioService.class));
        assertEquals(X + "audio.action.PLAY", play.getAction());
        assertEquals(2, requests.get());
        menu(activity, 18);
        host.run();
        assertEquals("ALREADY_IN_CACHE", broadcasts.get(broadcasts.size() - 1));
    }

    @Test
    public void contextMenuWhenUnboundStartsCacheService() throws Exception {
        Audio33107 activity = launch(false);
        // With no binding, the menu action must start the cache service through intents, which
        // host.run then delivers.
        menu(activity, 12);
        host.run();
        AudioCacheService service = host.get(AudioCacheService.class);
        File file = new File(service.getFilePath(url));
        menu(activity, 19);
        host.run();
        await(() -> broadcasts.contains("DELETED"));
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
        // Deletion keeps the entry and sets it back to READY.
        assertEquals(CacheStatus.READY, service.getItem(url).status);

        // Unbound, group 11 sends a DOWNLOAD with AUTOPLAY and the intent to start afterwards,
        // instead of playing at once.
        menu(activity, 11);
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(X + "AudioCache.action.DOWNLOAD", intent.getAction());
        assertTrue(intent.getBooleanExtra(X + "extra.AUTOPLAY", false));
        assertNotNull(intent.getParcelableExtra(X + "extra.AUTOPLAY_INTENT"));
    }
}
