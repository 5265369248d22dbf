/*
 * Tests of the track info dialog, where id 2 is the info dialog and id 3 the loading dialog. A
 * local HttpServer serves a status page whose reply can be held back by the release latch or
 * turned into a 404 by setting page to null. select fakes a context-menu pick in group 6 with the
 * track index as item id. Loading runs off the main thread, so awaitInfoDialog alternates draining
 * the main looper with short sleeps until the dialog shows.
 */
package com.mivorio.dev230101.app298737;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.*;

/** The track info dialogs, opened through context menu group 6. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * A count of zero lets the handler answer at once; a test swaps in a count of one to hold the
     * reply. The field is volatile because the server thread reads it.
     */
    private volatile CountDownLatch release = new CountDownLatch(0);
    /**
     * The assertions show how the fields are shown: 3 and 2 as current listeners, 10 peak, 100
     * maximum, 128 bitrate, and all text after the sixth comma as the song title, keeping its own
     * comma.
     */
    private static final String PAGE = "<html><body>3,1,10,100,2,128,Song, Title</body></html>";
    private volatile String page = PAGE;
    private HttpServer server;
    private Audio33107 activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 makes the system pick a free port, read back later through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Live items point at /stream or /other, yet this handler answers, so the status page is
        // asked for at /7.html on the stream's server.
        server.createContext("/7.html", exchange -> {
            try {
                // The wait result is ignored: after 10 seconds the reply goes out anyway.
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            String body = page;
            // A length of -1 sends no body; the page is ASCII, so its character count equals its
            // byte count.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length());
            exchange.getResponseBody().write(body == null ? new byte[0] : body.getBytes());
            exchange.close();
        });
        server.start();
        ServiceHost host = new ServiceHost();
        host.bind(SoundboardService.class, "com.mivorio.dev230101.app298737.soundboard.action.START");
        host.bind(AudioCacheService.class);
        activity = Robolectric.buildActivity(Audio33107.class).setup().get();
        host.run();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private AudioItem item(int track) {
        // The returned item is the playlist's own object, so changes to it are what the activity
        // later reads.
        return ((Playlist) ReflectionHelpers.getField(activity, "playlist")).getItem(track);
    }

    private AudioItem live(int track, String path) {
        AudioItem item = item(track);
        item.trackType = AudioItem.TrackType.LIVE;
        item.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
        return item;
    }

    private void select(int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
    }

    private Dialog awaitInfoDialog() throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about ten seconds, before failing.
        for (int i = 0; i < 1000; i++) {
            ServiceHost.idleMain();
            Dialog dialog = shadowOf(activity).getDialogById(2);
            if (dialog != null && dialog.isShowing()) {
                return dialog;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no track info");
    }

    /** Robolectric prepares a dialog only when creating it (Android at each showing): remove it. */
    private void close(Dialog dialog) {
        dialog.dismiss();
        activity.removeDialog(2);
    }

    private static String row(Dialog dialog, int id) {
        TextView text = dialog.findViewById(id);
        // null when the row is hidden
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    @Test
    public void assetShowsItsTagsAndHidesEmptyRows() throws Exception {
        // Every file descriptor maps to the key "asset", so the metadata added below is returned
        // for any asset opened by descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_TITLE, "Low");
        ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata("asset", METADATA_KEY_ALBUM, "Tones");
        select(0);
        Dialog dialog = awaitInfoDialog();
        assertEquals("Low", row(dialog, R.id.title_text));
        assertEquals("Tone Maker", row(dialog, R.id.artist_text));
        assertEquals("Tones", row(dialog, R.id.album_text));
        // Tags with no value leave their rows hidden.
        assertNull(row(dialog, R.id.year_text));
        assertNull(row(dialog, R.id.shoutcast_text));
    }

    @Test
    public void liveStreamShowsStatusPageAndAFailedOneIsNotAskedAgain() throws Exception {
        live(2, "stream");
        select(2);
        Dialog dialog = awaitInfoDialog();
        String n = System.getProperty("line.separator");
        // The row joins the track name, a blank line and the stream's song title.
        assertEquals("High tone" + n + n + "Song, Title", row(dialog, R.id.title_text));
        assertEquals(activity.getString(R.string.metadata_status_online) + n + activity.getString(R.string.metadata_current_listeners, 3, 2)
                + n + activity.getString(R.string.metadata_peak_listeners, 10) + n + activity.getString(R.string.metadata_max_listeners, 100)
                + n + activity.getString(R.string.metadata_bitrate, 128), row(dialog, R.id.shoutcast_text));

        close(dialog);
        page = null;
        String failing = live(1, "other").uri;
        select(1);
        dialog = awaitInfoDialog();
        assertEquals("Middle tone", row(dialog, R.id.title_text));
        assertNull(row(dialog, R.id.shoutcast_text));
        // The failed status URL is recorded, and the next pick of this track skips it, so the
        // restored page is not shown.
        assertEquals(failing, activity.lastBadUrl);
        close(dialog);
        page = PAGE;
        select(1);
        assertNull(row(awaitInfoDialog(), R.id.shoutcast_text));
    }

    @Test
    public void noItemOrUnreadableAssetGivesMessage() {
        // No asset has this name, so reading fails, a toast names the track and the loading dialog
        // is removed.
        item(0).uri = "missing.wav";
        select(0);
        ServiceHost.idleMain();
        assertEquals(activity.getString(R.string.unable_to_read_track_info, "Low tone"), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));

        // Showing the loading dialog with no item set gives the no-info toast instead.
        activity.trackInfoItem = null;
        activity.showDialog(3);
        ServiceHost.idleMain();
        assertEquals(activity.getString(R.string.no_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getDialogById(3));
    }

    @Test
    public void cancellingTheLoadingDialogStopsTheTask() throws Exception {
        // The held reply keeps the task running while the loading dialog is cancelled.
        release = new CountDownLatch(1);
        live(2, "stream");
        select(2);
        // The task is read before cancelling, while the activity still refers to it.
        AsyncTask<?, ?, ?> task = activity.trackInfoTask;
        shadowOf(activity).getDialogById(3).cancel();
        // The reply is released after the cancel so the background fetch can return and the task
        // can finish.
        release.countDown();
        for (int i = 0; i < 1000 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            ServiceHost.idleMain();
            Thread.sleep(10);
        }
        assertTrue(task.isCancelled());
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
        assertNull(shadowOf(activity).getDialogById(2));
    }
}
