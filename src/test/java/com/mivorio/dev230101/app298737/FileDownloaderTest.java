package com.mivorio.dev230101.app298737;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * FileDownloader and DownloadUtils (issue 7), run as Android would (ServiceHost) against a local
 * HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String X = "com.mivorio.dev230101.app298737.";
    private static final byte[] BODY = "audio bytes".getBytes();
    private static final int SLOW_LENGTH = 3 << 20;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<String> accepts = new ArrayList<>();
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private File dir;

    @Before
    public void setUp() throws Exception {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            if (path.startsWith("/missing")) {
                exchange.sendResponseHeaders(404, -1);
            } else if (path.startsWith("/slow")) {
                // Half a buffer, then the rest once the test lets it go
                exchange.sendResponseHeaders(200, SLOW_LENGTH);
                exchange.getResponseBody().write(new byte[1 << 20]);
                exchange.getResponseBody().flush();
                slowStarted.countDown();
                try {
                    slowRelease.await(10, TimeUnit.SECONDS);
                    exchange.getResponseBody().write(new byte[SLOW_LENGTH - (1 << 20)]);
                } catch (Exception e) {
                    // the client went away
                }
            } else {
                exchange.sendResponseHeaders(200, BODY.length);
                exchange.getResponseBody().write(BODY);
            }
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        dir = Files.createTempDirectory("dl").toFile();

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(X + "FileDownloader.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        slowRelease.countDown();
        server.stop(0);
    }

    private Intent download(String name, File to) {
        Intent intent = new Intent(app, FileDownloader.class);
        if (name != null) {
            intent.putExtra(X + "extra.FROM_URI", base + name);
        }
        intent.putExtra(X + "extra.TO_PATH", to.getPath());
        intent.putExtra(X + "extra.ACCEPT_HEADER", "audio/*");
        intent.putStringArrayListExtra(X + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        intent.putExtra(X + "extra.TAG", "t");
        return intent;
    }

    private Intent cancel(String name, long timestamp) {
        Intent intent = new Intent(X + "FileDownloader.action.CANCEL", null, app, FileDownloader.class);
        intent.putExtra(X + "extra.FROM_URI", name == null ? null : base + name);
        return intent.putExtra(X + "extra.TIMESTAMP", timestamp);
    }

    private List<String> actions() {
        ServiceHost.idleMain();
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction().substring((X + "FileDownloader.broadcast.").length()));
        }
        return actions;
    }

    @Test
    public void downloadsToFileAndIntoFolder() throws Exception {
        File file = new File(dir, "a.mp3");
        host.deliver(download("tone.mp3", file));
        host.deliver(download("tone.mp3", dir));

        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "DOWNLOADED", "DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions());
        for (Intent intent : broadcasts) {
            assertEquals("t", intent.getStringExtra(X + "extra.TAG"));
        }
        assertEquals(BODY.length, broadcasts.get(1).getLongExtra(X + "extra.PROGRESS_BYTES", 0));
        assertEquals(BODY.length, broadcasts.get(1).getLongExtra(X + "extra.TOTAL_BYTES", 0));
        assertEquals(file.getAbsolutePath(), broadcasts.get(2).getStringExtra(X + "extra.TO_PATH"));
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        assertArrayEquals(BODY, Files.readAllBytes(new File(dir, "tone.mp3").toPath()));
        assertEquals(Arrays.asList("audio/*", "audio/*"), accepts);
    }

    @Test
    public void unacceptableTypeOrHttpErrorGivesErrorAndNoFile() {
        host.deliver(download("page.html", new File(dir, "a.mp3")));
        host.deliver(download("missing.mp3", new File(dir, "b.mp3")));

        assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), actions());
        assertNotNull(broadcasts.get(1).getStringExtra(X + "extra.ERROR_MESSAGE"));
        assertNotNull(broadcasts.get(3).getStringExtra(X + "extra.ERROR_MESSAGE"));
        assertEquals(0, dir.list().length);
    }

    @Test
    public void noOverwriteKeepsFileAndFetchesNothing() throws Exception {
        File file = new File(dir, "a.mp3");
        Files.write(file.toPath(), "old".getBytes());
        host.deliver(download("tone.mp3", file).putExtra(X + "extra.OVERWRITE", false));

        assertEquals(Arrays.asList("DOWNLOADED"), actions());
        assertEquals("old", new String(Files.readAllBytes(file.toPath())));
        assertTrue(accepts.isEmpty());
    }

    @Test
    public void missingUriGivesInvalidParameters() {
        host.deliver(download(null, dir));

        assertEquals(Arrays.asList("ERROR"), actions());
        assertEquals(app.getString(R.string.error_invalid_parameters), broadcasts.get(0).getStringExtra(X + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void cancelsForOtherUriOrOlderRequestAreIgnored() throws Exception {
        FileDownloader service = host.get(FileDownloader.class);
        File file = new File(dir, "slow.mp3");
        service.onStartCommand(download("slow.mp3", file).putExtra(X + "extra.TIMESTAMP", 150L), 0, 1);
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        service.onStartCommand(cancel("other.mp3", 0), 0, 2);
        service.onStartCommand(cancel("slow.mp3", 100), 0, 3);
        slowRelease.countDown();
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();

        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "PROGRESS", "DOWNLOADED"), actions());
        assertEquals(SLOW_LENGTH, file.length());
    }

    @Test
    public void cancelWithoutUriStopsRunningDownload() throws Exception {
        FileDownloader service = host.get(FileDownloader.class);
        File file = new File(dir, "slow.mp3");
        service.onStartCommand(download("slow.mp3", file), 0, 1);
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        service.onStartCommand(cancel(null, 0), 0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The system destroys the service that stopped itself, which quits its worker's looper
        Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
        service.onDestroy();
        slowRelease.countDown();
        looper.getThread().join(10000);

        List<String> actions = actions();
        assertEquals("CANCELLED", actions.get(1));
        assertFalse(actions.contains("DOWNLOADED"));
        assertEquals(0, dir.list().length);
    }
}
