/*
 * Tests FileDownloader against an HttpServer on loopback whose answer depends on the path.
 * /missing gets a 404, /slow blocks until released and then sends SLOW bytes, and every other path
 * sends the five bytes "audio", with .html paths typed as text/html. The server records each
 * request's Accept header, and the downloader's broadcasts are collected as intents so that
 * actions() can compare their order as one string. The cases cover a file or a folder as target,
 * keeping an existing file, failures that leave no file, and which CANCEL stops a running
 * download.
 */
package com.mivorio.dev230101.app298737;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;

/** FileDownloader and DownloadUtils against a local server. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * E prefixes every extra key.
     */
    private static final String X = "com.mivorio.dev230101.app298737.", E = X + "extra.";
    /**
     * 3 << 20 is 3,145,728 bytes, the body size of /slow.
     */
    private static final int SLOW = 3 << 20;
    private final Context app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private List<Intent> broadcasts;
    private final List<String> accepts = new ArrayList<>();
    /**
     * slowStarted opens once /slow is being served, and slowRelease lets that request answer.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;
    private File dir;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            if (path.startsWith("/missing")) {
                // A length of -1 sends the response with no body.
                exchange.sendResponseHeaders(404, -1);
            } else if (path.startsWith("/slow")) {
                slowStarted.countDown();
                try {
                    // Waits at most 10 s, so a stuck test can't hold the server thread forever.
                    slowRelease.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                exchange.sendResponseHeaders(200, SLOW);
                exchange.getResponseBody().write(new byte[SLOW]);
            } else {
                exchange.sendResponseHeaders(200, 5);
                exchange.getResponseBody().write("audio".getBytes());
            }
            exchange.close();
        });
        server.start();
        dir = Files.createTempDirectory("dl").toFile();
        // Whole intents are kept, so extras such as TAG and PROGRESS_BYTES can be checked.
        broadcasts = host.record(X + "FileDownloader.broadcast.", "DOWNLOADING PROGRESS DOWNLOADED CANCELLED ERROR".split(" "));
    }

    @After
    public void tearDown() {
        // Releases a /slow handler that is still waiting, before the server stops.
        slowRelease.countDown();
        server.stop(0);
    }

    private String url(String name) {
        // A null name gives a null FROM_URI, which is used to test invalid parameters.
        return name == null ? null : "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private Intent download(String name, File to) {
        return new Intent(app, FileDownloader.class).putExtra(E + "FROM_URI", url(name))
                .putExtra(E + "TO_PATH", to.getPath()).putExtra(E + "ACCEPT_HEADER", "audio/*").putExtra(E + "TAG", "t")
                .putStringArrayListExtra(E + "UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
    }

    private Intent cancel(String name, long timestamp) {
        return new Intent(X + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(E + "FROM_URI", url(name)).putExtra(E + "TIMESTAMP", timestamp);
    }

    private String actions() {
        ServiceHost.idleMain();
        StringBuilder actions = new StringBuilder();
        for (Intent intent : broadcasts) {
            // Each action becomes its suffix after a space, giving for example " DOWNLOADING
            // PROGRESS DOWNLOADED".
            actions.append(intent.getAction().replace(X + "FileDownloader.broadcast.", " "));
        }
        return actions.toString();
    }

    @Test
    public void downloadsToFileOrIntoFolderOrKeepsFile() throws Exception {
        File file = new File(dir, "a.mp3");
        host.deliver(download("tone.mp3", file));
        // The target is a folder here, so the file takes its name from the URL, tone.mp3.
        host.deliver(download("tone.mp3", dir));

        assertEquals(" DOWNLOADING PROGRESS DOWNLOADED DOWNLOADING PROGRESS DOWNLOADED", actions());
        for (Intent intent : broadcasts) {
            assertEquals("t", intent.getStringExtra(E + "TAG"));
        }
        Intent progress = broadcasts.get(1);
        // The server sent a Content-Length of 5, so the single progress broadcast reads 5/5.
        assertEquals("5/5", progress.getLongExtra(E + "PROGRESS_BYTES", 0) + "/" + progress.getLongExtra(E + "TOTAL_BYTES", 0));
        assertEquals("audio", new String(Files.readAllBytes(file.toPath())));
        assertEquals("audio", new String(Files.readAllBytes(new File(dir, "tone.mp3").toPath())));
        assertEquals(Arrays.asList("audio/*", "audio/*"), accepts);

        // Without overwrite an existing file is kept and nothing is fetched
        Files.write(file.toPath(), "old".getBytes());
        // With OVERWRITE false and the file present, only DOWNLOADED is broadcast, and accepts
        // stays at two because no request is made.
        host.deliver(download("tone.mp3", file).putExtra(E + "OVERWRITE", false));
        assertTrue(actions().endsWith("DOWNLOADED DOWNLOADED"));
        assertEquals("old", new String(Files.readAllBytes(file.toPath())));
        assertEquals(2, accepts.size());
    }

    @Test
    public void errorsLeaveNoFile() {
        // page.html is refused for its text/html type and missing.mp3 for the 404. The null URI
        // fails before any request, so it yields ERROR alone.
        host.deliver(download("page.html", new File(dir, "a.mp3")));
        host.deliver(download("missing.mp3", new File(dir, "b.mp3")));
        host.deliver(download(null, dir));

        assertEquals(" DOWNLOADING ERROR DOWNLOADING ERROR ERROR", actions());
        // Index 4 is the fifth broadcast, the ERROR for the null URI.
        assertEquals(app.getString(R.string.error_invalid_parameters), broadcasts.get(4).getStringExtra(E + "ERROR_MESSAGE"));
        assertEquals(0, dir.list().length);
    }

    @Test
    public void onlyACancelForTheRunningRequestStopsIt() throws Exception {
        FileDownloader service = host.get(FileDownloader.class);
        // onStartCommand is called directly so that each call gets its own start id; the slow
        // download carries timestamp 150.
        service.onStartCommand(download("slow.mp3", new File(dir, "slow.mp3")).putExtra(E + "TIMESTAMP", 150L), 0, 1);
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        service.onStartCommand(download("tone.mp3", new File(dir, "tone.mp3")), 0, 2);
        // Neither cancel applies: other.mp3 is not the running URI, and timestamp 100 is older
        // than 150.
        service.onStartCommand(cancel("other.mp3", 0), 0, 3);
        service.onStartCommand(cancel("slow.mp3", 100), 0, 4);
        assertEquals(" DOWNLOADING", actions());
        // Same URI, and 200 is newer than 150, so this cancel applies.
        service.onStartCommand(cancel("slow.mp3", 200), 0, 5);
        // The queued download keeps the service running
        assertFalse(shadowOf(service).isStoppedBySelf());
        // Lets /slow answer, so the running download can notice the cancel and end.
        slowRelease.countDown();
        // The ignored cancels were queued behind the download: they must not be taken for downloads
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();

        // The slow download ends as CANCELLED, tone.mp3 completes, and only tone.mp3 is left in
        // dir.
        assertEquals(" DOWNLOADING CANCELLED DOWNLOADING PROGRESS DOWNLOADED", actions());
        assertArrayEquals(new String[] {"tone.mp3"}, dir.list());
        // Once the queue is drained, the service stops itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
