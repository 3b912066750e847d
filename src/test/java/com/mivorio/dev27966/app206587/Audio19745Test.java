/*
 * Tests the Audio19745 activity from launch, and the behaviour that differs from Audio19740. The
 * current time view blinks while paused. The first context menu entry on a row is track info.
 * Track info still shows after a rotation taken while the tags are being read. @Before gives each
 * test a fresh AppHost, ActivityController, screen and AudioService, and each wait for the
 * background tag read polls showingTrackInfo for up to about five seconds.
 */
package com.mivorio.dev27966.app206587;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;

/** The Audio19745 screen from the launcher, and where its code differs from Audio19740's. */
@RunWith(RobolectricTestRunner.class)
public class Audio19745Test {
    private AppHost host;
    /**
     * Kept so the rotation test can hand it to AppHost.rotateWhileReadingTrackInfo.
     */
    private ActivityController<Audio19745> controller;
    private Audio19745 screen;
    private AudioService audio;

    @Before
    public void open() throws Exception {
        host = new AppHost();
        controller = host.open(Audio19745.class);
        screen = controller.get();
        audio = host.service(AudioService.class);
    }

    private View row(int position) {
        return AppHost.row(screen, position);
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.run();
    }

    @Test
    public void opensFromTheLauncherListsAndPlaysATappedTrack() throws Exception {
        assertEquals(screen.getString(R.string.Audio19745_activity_title), screen.getTitle());
        assertTrue(AppHost.texts(screen.findViewById(R.id.recycler)).containsAll(List.of("Tone A", "Tone E", "Feed")));
        row(1).performClick();
        host.run();
        assertTrue(audio.isPlaying());
        assertEquals("Tone E", audio.getCurrentItem().title);
        assertEquals("Tone E", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void theTimeBlinksWhilePausedAndStaysWhilePlaying() throws Exception {
        View time = screen.findViewById(R.id.time_current);
        row(0).performClick();
        host.run();
        click(R.id.pause);
        // Idling the main looper for 500 ms runs the blink's scheduled step; while paused the time
        // view ends up invisible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());

        click(R.id.play);
        // Play shows the time at once, and it is still visible after another 500 ms, so the blink
        // has stopped.
        assertEquals(View.VISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void trackInfoShowsTheTagsAndToastsWithNothingToFetch() throws Exception {
        AssetFileDescriptor fd = screen.getAssets().openFd("Audio19745/tone_a.ogg");
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        fd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sine Band");

        // The menu is built from the row itself and its first item is passed to
        // onContextItemSelected, so the test also checks which entry comes first.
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
        // The dialog shown after the rebuild still names the track the read was for.
        assertTrue(AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Tone A"));
    }
}
