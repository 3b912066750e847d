/*
 * Tests the Audio19746 activity from launch, and where it differs from Audio19740. Its playlist
 * manager is driven by started services: expand on refresh, SAVE on stop and LOAD on restart.
 * Track info is reached through the first context menu entry, also across a rotation taken
 * mid-read. @Before gives each test a fresh AppHost, ActivityController, screen and AudioService.
 * Every action is followed by host.run(), and every tag read is awaited by polling
 * showingTrackInfo for up to about five seconds.
 */
package com.mivorio.dev27966.app206587;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

/** The Audio19746 screen from the launcher, and where its code differs from Audio19740's. */
@RunWith(RobolectricTestRunner.class)
public class Audio19746Test {
    private AppHost host;
    /**
     * Kept so a test can pause, stop and restart the screen, or rotate it.
     */
    private ActivityController<Audio19746> controller;
    private Audio19746 screen;
    private AudioService audio;

    @Before
    public void open() throws Exception {
        host = new AppHost();
        controller = host.open(Audio19746.class);
        screen = controller.get();
        audio = host.service(AudioService.class);
    }

    private View row(int position) {
        return AppHost.row(screen, position);
    }

    @Test
    public void opensFromTheLauncherListsAndPlaysATappedTrack() throws Exception {
        assertEquals(screen.getString(R.string.Audio19746_activity_title), screen.getTitle());
        assertTrue(AppHost.texts(screen.findViewById(R.id.recycler)).containsAll(List.of("Tone A", "Tone E", "Feed")));
        row(1).performClick();
        host.run();
        assertTrue(audio.isPlaying());
        assertEquals("Tone E", audio.getCurrentItem().title);
        assertEquals("Tone E", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    /** The screen's own calls to its manager: expand on refresh, save on stop, reload on restart. */
    @Test
    public void refreshExpandsTheFeedAndARestartReloadsTheSavedList() throws Exception {
        // The feed is served only around the refresh; the later restart needs no server, because
        // the list comes back from the saved playlist.
        HttpServer server = AppHost.serve("application/rss+xml", "/Audio19746/feed.xml", "<rss><channel>"
                + "<item><title>Episode 1</title><enclosure url=\"http://127.0.0.1:18080/1.ogg\" type=\"audio/ogg\"/></item>"
                + "</channel></rss>");
        try {
            shadowOf(screen).clickMenuItem(R.id.refresh);
            host.run();
        } finally {
            server.stop(0);
        }
        List<String> rows = AppHost.texts(screen.findViewById(R.id.recycler));
        assertTrue(rows.containsAll(List.of("Tone A", "Episode 1")));
        assertFalse(rows.contains("Feed"));

        // Action prefix of the manager's service intents; SAVE and LOAD are appended to it.
        String manager = "com.mivorio.dev27966.app206587.Audio19746.PlaylistManager.action.";
        controller.pause().stop();
        // peekNextStartedService reads the queued intent without removing it; host.run() follows
        // before the restart.
        assertEquals(manager + "SAVE", shadowOf(screen.getApplication()).peekNextStartedService().getAction());
        host.run();
        controller.restart().start().resume();
        // After the restart LOAD is the next started service, and once it has run the list shows
        // Episode 1 again, which only the saved expanded playlist holds.
        assertEquals(manager + "LOAD", shadowOf(screen.getApplication()).peekNextStartedService().getAction());
        host.run();
        assertTrue(AppHost.texts(screen.findViewById(R.id.recycler)).contains("Episode 1"));
    }

    @Test
    public void trackInfoShowsTheTagsAndToastsWithNothingToFetch() throws Exception {
        AssetFileDescriptor fd = screen.getAssets().openFd("Audio19746/tone_a.ogg");
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        fd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sine Band");

        // The menu is built from the row itself, so its first entry must be track info before it
        // is passed to onContextItemSelected.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(0).createContextMenu(menu);
        MenuItem info = menu.getItem(0);
        assertEquals(screen.getString(R.string.audio_context_menu_track_info), info.getTitle().toString());
        screen.onContextItemSelected(info);
        for (int i = 0; i < 500 && !screen.showingTrackInfo; i++) {
            Thread.sleep(10);
            host.run();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(AppHost.texts(dialog.getWindow().getDecorView())
                .containsAll(List.of("Tone A", "Sine Band", "One second of a 440 Hz tone.")));

        // Showing dialog 3 with nothing to fetch only gives the failure toast.
        screen.showDialog(3);
        host.run();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRotationWhileTheTagsAreReadStillShowsTheTrack() throws Exception {
        // The returned screen is the rebuilt activity, and the poll must read its flag rather than
        // the old one's.
        screen = AppHost.rotateWhileReadingTrackInfo(controller);
        for (int i = 0; i < 500 && !screen.showingTrackInfo; i++) {
            Thread.sleep(10);
            host.run();
        }
        assertTrue(AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Tone A"));
    }
}
