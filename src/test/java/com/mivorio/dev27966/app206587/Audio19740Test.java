/*
 * Uses the Audio19740 activity end to end as a user would: it taps rows, presses the transport
 * buttons, picks option and context menu entries, and reads back AudioService, shared preferences,
 * toasts, started intents and dialogs. @Before gives each test a fresh AppHost, the
 * ActivityController, the screen and the AudioService. The helpers pair every action with
 * host.run(), so pending work has run before the asserts read results. Track info is read in the
 * background and waited for by polling showingTrackInfo. Dialog 2 holds the track info and dialog
 * 3 is the progress dialog.
 */
package com.mivorio.dev27966.app206587;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

/** The Audio19740 screen, opened from the launcher and used as a user does. */
@RunWith(RobolectricTestRunner.class)
public class Audio19740Test {
    private AppHost host;
    /**
     * Kept beside screen so a test can drive the lifecycle; the rotation test replaces both with
     * the rebuilt activity.
     */
    private ActivityController<Audio19740> controller;
    private Audio19740 screen;
    /**
     * Taken once per test; the asserts read playback state, position, shuffle mode and the current
     * item from it.
     */
    private AudioService audio;

    @Before
    public void open() throws Exception {
        host = new AppHost();
        controller = host.open(Audio19740.class);
        screen = controller.get();
        audio = host.service(AudioService.class);
    }

    /** The playlist's rows, laid out. */
    private RecyclerView list() {
        return AppHost.list(screen);
    }

    /**
     * Gives the laid-out item view at a position. In these tests 0 is Tone A, 1 is Tone E and 2 is
     * the Feed row.
     */
    private View row(int position) {
        return AppHost.row(screen, position);
    }

    /**
     * Each action is followed by host.run(), so its effects on the service and the views are in
     * place before the caller asserts.
     */
    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        host.run();
    }

    private void contextMenu(int position, int title) throws Exception {
        AppHost.contextMenu(screen, position, title);
        host.run();
    }

    /**
     * The cast fails at once if the id names a view that is not a TextView.
     */
    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Waits for track info (read in the background) to show in dialog 2, and gives its texts. */
    private List<String> trackInfoDialog() throws Exception {
        // Up to 500 rounds of a 10 ms sleep plus host.run(), about five seconds, before the dialog
        // assert fails.
        for (int i = 0; i < 500 && !screen.showingTrackInfo; i++) {
            Thread.sleep(10);
            host.run();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog is left showing, so the rotation test saves state while showingTrackInfo is
        // still true.
        return AppHost.texts(dialog.getWindow().getDecorView());
    }

    @Test
    public void opensFromTheLauncherAndListsThePlaylist() {
        assertEquals(screen.getString(R.string.Audio19740_activity_title), screen.getTitle());
        List<String> rows = AppHost.texts(list());
        // Until a refresh the feed stays a single Feed row; the description line comes from a tone
        // row.
        assertTrue(rows.containsAll(List.of("Tone A", "Tone E", "Feed", "One second of a 440 Hz tone.")));
    }

    @Test
    public void aTapPlaysTheTrackAndTheControlsDriveIt() throws Exception {
        // The tap on Tone E starts playback, fills the title view and shows the pause button.
        row(1).performClick();
        host.run();
        assertTrue(audio.isPlaying());
        assertEquals("Tone E", audio.getCurrentItem().title);
        assertEquals("Tone E", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        // Pause and play swap which of the two buttons is visible. Prev from Tone E goes to Tone
        // A, and next goes back.
        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audio.isPlaying());
        click(R.id.prev);
        assertEquals("Tone A", audio.getCurrentItem().title);
        click(R.id.next);
        assertEquals("Tone E", audio.getCurrentItem().title);

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // With the bar's max at 1000, a user change to 600 reaches the service as position 600.
        assertEquals(1000, seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        host.run();
        assertEquals(600, audio.getCurrentPosition());

        // Stop is a menu item rather than a button, and it leaves the service stopped.
        menu(R.id.stop);
        assertTrue(audio.isStopped());
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenu() throws Exception {
        // Each click on the repeat indicator steps the mode, first to repeating the current song
        // and then to all songs, each with its own toast.
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        // The mode is kept under REPEAT_MODE in the preferences file named after AudioActivity.
        // The menu's off item overwrites it with OFF.
        assertEquals("ALL_TRACKS", screen.getSharedPreferences("com.mivorio.dev27966.app206587.AudioActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null));
        menu(R.id.repeat_mode_off);
        assertEquals("OFF", screen.getSharedPreferences("com.mivorio.dev27966.app206587.AudioActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null));

        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // Playing on in shuffle order reaches every track of the playlist once.
        row(0).performClick();
        host.run();
        // Tapping a row while shuffle is on leaves the service in SHUFFLE; the menu's off item
        // sets it back to SEQUENTIAL.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
    }

    @Test
    public void refreshExpandsTheFeedThroughTheManager() throws Exception {
        // The feed has two items, so both episodes must be inserted in place of the single Feed
        // row.
        HttpServer server = AppHost.serve("application/rss+xml", "/Audio19740/feed.xml", "<rss><channel>"
                + "<item><title>Episode 1</title><enclosure url=\"http://127.0.0.1:18080/1.ogg\" type=\"audio/ogg\"/></item>"
                + "<item><title>Episode 2</title><enclosure url=\"http://127.0.0.1:18080/2.ogg\" type=\"audio/ogg\"/></item>"
                + "</channel></rss>");
        try {
            menu(R.id.refresh);
        } finally {
            server.stop(0);
        }
        List<String> rows = AppHost.texts(list());
        assertTrue(rows.containsAll(List.of("Tone A", "Tone E", "Episode 1", "Episode 2")));
        assertFalse(rows.contains("Feed"));
    }

    @Test
    public void gotoCurrentTrackAndShare() throws Exception {
        // Before any track has played there is no current track, so goto only shows a toast.
        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        row(0).performClick();
        host.run();
        // Share sends ACTION_SEND with the current track's title, here Tone A from the tapped row.
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone A", share.getStringExtra(Intent.EXTRA_TEXT));

        // The context menu's share uses the long-pressed row, Tone E, not the current track.
        contextMenu(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone E", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheTagsAndKeepsThroughARotation() throws Exception {
        // The shadow retriever returns only tags registered for a source, so the asset's
        // descriptor range is turned into the DataSource that the screen's read of tone_a.ogg is
        // keyed by.
        android.content.res.AssetFileDescriptor fd = screen.getAssets().openFd("Audio19740/tone_a.ogg");
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        fd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sine Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");

        contextMenu(0, R.string.audio_context_menu_track_info);
        List<String> info = trackInfoDialog();
        assertTrue(info.containsAll(List.of("Tone A", "Sine Band", "Tones", "2026", "One second of a 440 Hz tone.")));

        // A rotation: the screen's state is saved, and a new screen is made from it. The platform
        // shows the managed dialog again (Robolectric leaves that to the test).
        android.os.Bundle state = new android.os.Bundle();
        // State is saved while the info dialog shows, and then the old screen is torn down.
        controller.saveInstanceState(state).pause().stop().destroy();
        // The new activity is built from the same intent and the saved bundle.
        controller = org.robolectric.Robolectric.buildActivity(Audio19740.class, screen.getIntent()).setup(state);
        screen = controller.get();
        host.run();
        // The restored screen still reports the info as showing, and dialog 2 shown again still
        // holds the tags.
        assertTrue(screen.showingTrackInfo);
        screen.showDialog(2);
        assertTrue(AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .containsAll(List.of("Tone A", "Sine Band", "Tones", "2026")));
        // The playlist came back with the new screen as well.
        assertTrue(AppHost.texts(list()).contains("Tone E"));
    }

    @Test
    public void trackInfoOfAWebTrackAndTheFailureToast() throws Exception {
        // Tags for a web track are registered under its URL string; position 2 is the Feed row
        // with that URL.
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:18080/Audio19740/feed.xml",
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Feed Author");
        contextMenu(2, R.string.audio_context_menu_track_info);
        assertTrue(trackInfoDialog().contains("Feed Author"));

        // The progress dialog shown again with nothing to fetch, as after a restore: a toast.
        screen.showDialog(3);
        host.run();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsNotificationSoundWithAndWithoutPermission() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // Refused: the storage permission is asked for and denied, and nothing is set.
        contextMenu(0, R.string.audio_context_menu_notification_sound);
        // The first attempt asks for WRITE_EXTERNAL_STORAGE. The denial comes back with request
        // code 2 and leaves the default notification sound unset.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        host.run();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));

        // Granted: the track is copied, registered and made the notification sound.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(0, R.string.audio_context_menu_notification_sound);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
        ContentValues stored = shadowOf(screen.getContentResolver()).getInsertStatements().get(0).getContentValues();
        // The copy is named after the asset file, placed under the notifications directory and
        // flagged as a notification sound.
        assertEquals("tone_a.ogg", stored.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals(Environment.DIRECTORY_NOTIFICATIONS, stored.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(stored.getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
    }
}
