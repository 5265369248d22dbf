/*
 * Robolectric tests of the soundboard screen Audio33107, run with the playback service bound or
 * made unbindable. Each test gets a fresh ServiceHost in setUp that already has AudioCacheService
 * bound. The start helper then binds SoundboardService or refuses it, builds the activity, and
 * only after setup runs the host, so the binds made while the activity started can be served. The
 * controller field keeps the last started activity so tests can pause, destroy or recreate it.
 * Preferences written before start show up in the screen's state.
 */
package com.mivorio.dev230101.app298737;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SoundboardScreenTest {
    /**
     * Package name plus a dot, prepended to every action, extra and preference key the tests
     * build.
     */
    private static final String PREFIX = "com.mivorio.dev230101.app298737.";
    private ServiceHost host;
    /**
     * Replaced on each start call, so after a second start it points at the new activity.
     */
    private ActivityController<Audio33107> controller;

    @Before
    public void setUp() {
        host = new ServiceHost();
        host.bind(AudioCacheService.class);
    }

    private Audio33107 start(boolean withPlaybackService) {
        if (withPlaybackService) {
            host.bind(SoundboardService.class, PREFIX + "soundboard.action.START");
        }
        else {
            // Robolectric then fails the bindService call for SoundboardService, so the screen
            // runs with no playback service.
            shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                    new ComponentName(RuntimeEnvironment.getApplication(), SoundboardService.class));
        }
        controller = Robolectric.buildActivity(Audio33107.class).setup();
        if (withPlaybackService) {
            // The host runs only after setup, because the activity asks for its binds while it is
            // being created and started.
            host.run();
        }
        return controller.get();
    }

    /**
     * getChildAt counts laid-out children, not adapter positions, so index matches the track only
     * while the list shows its first rows.
     */
    private static TextView row(Audio33107 activity, int index) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        return recycler.getChildAt(index).findViewById(android.R.id.text1);
    }

    private static Menu optionsMenu(Audio33107 activity) {
        // The PopupMenu only supplies an empty Menu; onPrepareOptionsMenu runs as well so checked
        // states and hidden items match the current state.
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.recycler)).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    @Test
    public void leavingBeforeTheServicesConnectReleasesTheirBinds() {
        host.bind(SoundboardService.class, PREFIX + "soundboard.action.START");
        // The host is never run, so no connection arrives; the assertion needs every bind to be
        // undone even then.
        Robolectric.buildActivity(Audio33107.class).create().start().stop().destroy();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void opensWithTitleAndOneRowPerTrack() {
        Audio33107 activity = start(true);
        assertEquals("Soundboard", activity.getTitle().toString());
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recycler)).getChildCount());
        assertEquals("Low tone", row(activity, 0).getText().toString());
        assertEquals("High tone", row(activity, 2).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.contentAdLayout).getVisibility());
        // Only one screen is listed in activity_000_classes, so it has no parent to go up to.
        ActionBar actionBar = activity.getSupportActionBar();
        // A zero result under this mask means the up arrow is off.
        assertEquals(0, actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertFalse(activity.onSupportNavigateUp());
    }

    @Test
    public void repeatIndicatorCyclesAndMenuKeepsTheMode() {
        Audio33107 activity = start(true);
        View repeat = activity.findViewById(R.id.indicator_repeat);
        // Three presses return to the start: one track, then all tracks, then off.
        repeat.performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        // Reading the mode from the service instance shows the click reached it, not just the
        // toast.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.get(SoundboardService.class).getRepeatMode());
        repeat.performClick();
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        repeat.performClick();
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertTrue(optionsMenu(activity).findItem(R.id.repeat_mode_off).isChecked());

        // A true return means the screen handled the item.
        assertTrue(activity.onOptionsItemSelected(optionsMenu(activity).findItem(R.id.repeat_mode_all)));
        // The mode is kept in preferences, so a new screen shows it checked.
        controller.pause().stop().destroy();
        Audio33107 next = start(true);
        assertTrue(optionsMenu(next).findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void optionsMenuItems() {
        Audio33107 activity = start(true);
        Menu menu = optionsMenu(activity);
        // The static playlist is not expandable, and share is off.
        assertNull(menu.findItem(R.id.refresh));
        assertNull(menu.findItem(R.id.share));
        activity.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        activity.onOptionsItemSelected(menu.findItem(R.id.stop));
        // Stop is sent as a started-service intent, not as a call on the bound service.
        assertEquals(PREFIX + "audio.action.STOP", shadowOf(activity).getNextStartedService().getAction());
    }

    @Test
    public void rowsOpenTheContextMenuAndReactToATap() {
        Audio33107 activity = start(true);
        // ContextMenuBuilder collects what the row's context-menu callback adds, without showing a
        // menu.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, 1).createContextMenu(menu);
        assertEquals("Middle tone", menu.getHeaderTitle().toString());
        assertEquals(3, menu.size());
        assertEquals("Set as ringtone", menu.getItem(0).getTitle().toString());
        assertEquals(1, menu.getItem(0).getItemId());
        assertEquals("Set as alarm sound", menu.getItem(2).getTitle().toString());

        row(activity, 1).performClick();
        Intent play = shadowOf(activity).getNextStartedService();
        assertEquals(PREFIX + "audio.action.PLAY", play.getAction());
        // The -1 default makes a missing extra fail the test instead of reading as track 0.
        assertEquals(1, play.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));
    }

    @Test
    public void stateSurvivesRotation() {
        start(true);
        Intent error = new Intent(PREFIX + "broadcast.ERROR");
        error.putExtra(PREFIX + "extra.ERROR_MESSAGE", "Cannot play");
        LocalBroadcastManager.getInstance(controller.get()).sendBroadcast(error);
        ServiceHost.idleMain();
        // The broadcast is not sent again after recreate, so the message can only come from saved
        // state.
        controller.recreate();
        ServiceHost.idleMain();
        assertEquals("Cannot play", ((TextView) controller.get().findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    @Config(qualifiers = "w320dp-h350dp")
    public void scrollPositionIsRestoredAndSaved() {
        // The file name is the activity's class name; listIndex is set before start so the screen
        // restores it, and pause must write it back.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("Audio33107", Context.MODE_PRIVATE);
        prefs.edit().putInt("listIndex", 2).commit();
        start(true);
        controller.pause();
        assertEquals(2, prefs.getInt("listIndex", -1));
    }

    @Test
    public void prevAndNextMoveTheListWithoutService() {
        // Without the service, prev and next move the bold highlight in the list directly.
        Audio33107 activity = start(false);
        activity.findViewById(R.id.next).performClick();
        // Idling 100 ms of main-looper time runs work posted with a delay before the typeface is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(isBold(row(activity, 0)));
        activity.findViewById(R.id.prev).performClick();
        activity.findViewById(R.id.prev).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Next from nothing selects track 0; two prevs of three tracks then end on track 1,
        // passing through 2, so prev wraps from the first track to the last.
        assertTrue(isBold(row(activity, 1)));
        assertFalse(isBold(row(activity, 0)));
    }

    private static boolean isBold(TextView view) {
        // A null typeface means the default style, which counts as not bold.
        return view.getTypeface() != null && (view.getTypeface().getStyle() & Typeface.BOLD) != 0;
    }

    @Test
    public void prevWithoutPlaylistSaysSo() {
        // An expandable playlist is loaded by the manager; until then the screen has none.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(PREFIX + "pref.PLAYLIST_EXPANDABLE", true).commit();
        // The expandable flag is set and no service supplies a playlist, so prev finds none.
        Audio33107 activity = start(false);
        activity.findViewById(R.id.prev).performClick();
        assertEquals("No playlist is loaded", ShadowToast.getTextOfLatestToast());
    }
}
