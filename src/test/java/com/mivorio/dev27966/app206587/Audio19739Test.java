/*
 * Drives the Audio19739 activity under Robolectric through an AppHost that opens the screen, runs
 * pending work and serves canned HTTP pages. Each test gets a fresh host and screen from open().
 * The first test plays a tapped row through AudioService, then refreshes the feed through the
 * playlist manager and reads back the saved JSON file. The two stream tests go through
 * liveStreamInfo, which long-presses the stream row and polls until the screen reports its info
 * dialog showing. They check how the status page's fields are shown, and that a stream whose page
 * could not be used is remembered and not fetched again.
 */
package com.mivorio.dev27966.app206587;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** The Audio19739 screen, opened from the launcher: its playlist, its manager and its live stream's info. */
@RunWith(RobolectricTestRunner.class)
public class Audio19739Test {
    /**
     * The value lastBadHtml must hold once the stream's status page has failed to give any info.
     */
    private static final String STREAM = "http://127.0.0.1:18080/Audio19739/stream";

    private AppHost host;
    private Audio19739 screen;

    @Before
    public void open() throws Exception {
        host = new AppHost();
        screen = host.open(Audio19739.class).get();
    }

    /** The playlist's rows, laid out. */
    private RecyclerView list() {
        return AppHost.list(screen);
    }

    /** Long-presses the live stream's row, picks "track info" and gives the texts of dialog 2 once it shows. */
    private List<String> liveStreamInfo() throws Exception {
        AppHost.contextMenu(screen, 2, R.string.audio_context_menu_track_info);
        // Track info is gathered in the background, so the loop alternates a 10 ms sleep with
        // host.run() until showingTrackInfo turns true. The 500 rounds cap the wait at about five
        // seconds, after which the dialog assert below fails.
        for (int i = 0; i < 500 && !screen.showingTrackInfo; i++) {
            Thread.sleep(10);
            host.run();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        List<String> texts = AppHost.texts(dialog.getWindow().getDecorView());
        // The dialog is closed before returning, so a second call in the same test starts with no
        // info dialog showing.
        dialog.cancel();
        host.run();
        return texts;
    }

    @Test
    public void opensListsPlaysATappedTrackAndItsManagerExpandsAndSaves() throws Exception {
        assertEquals(screen.getString(R.string.Audio19739_activity_title), screen.getTitle());
        assertTrue(AppHost.texts(list()).containsAll(List.of("Tone A", "Tone E", "Live stream", "Feed",
                "A live stream from the local test server.")));

        // Position 1 is Tone E; the click starts playback in AudioService, which the next asserts
        // read.
        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        host.run();
        AudioService audio = host.service(AudioService.class);
        assertTrue(audio.isPlaying());
        assertEquals("Tone E", audio.getCurrentItem().title);

        // The feed row's URL is served only around the refresh; stopping the server in finally
        // frees it for later tests even when the refresh throws.
        HttpServer server = AppHost.serve("application/rss+xml", "/Audio19739/feed.xml", "<rss><channel>"
                + "<item><title>Episode 1</title><enclosure url=\"http://127.0.0.1:18080/1.ogg\" type=\"audio/ogg\"/></item>"
                + "</channel></rss>");
        try {
            shadowOf(screen).clickMenuItem(R.id.refresh);
            host.run();
        } finally {
            server.stop(0);
        }
        List<String> rows = AppHost.texts(list());
        assertTrue(rows.containsAll(List.of("Tone A", "Live stream", "Episode 1")));
        // Expansion replaces the Feed row with its episodes, so the row's title must be gone.
        assertFalse(rows.contains("Feed"));
        assertEquals(PlaylistStatus.SAVED, Audio19739_PlaylistManager.getStatus(screen));
        // The expanded playlist is written to this file in the app's files directory; finding the
        // episode title in it shows the save came after expansion.
        String saved = new String(Files.readAllBytes(new File(screen.getFilesDir(), "Audio19739_playlist.json").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(saved.contains("Episode 1"));
    }

    @Test
    public void liveStreamInfoComesFromTheStreamServersStatusPage() throws Exception {
        // The asserts show how the body's comma-separated fields are used: the first is listeners,
        // the fifth unique listeners, the third peak, the fourth max, the sixth the bitrate in
        // kbps and the seventh the song title, shown after the stream's name and a blank line.
        HttpServer server = AppHost.serve("text/html", "/7.html",
                "<html><body>3,1,10,100,5,128,Night Song</body></html>");
        try {
            List<String> info = liveStreamInfo();
            assertTrue(info.contains("Live stream\n\nNight Song"));
            assertTrue(info.contains("Online\nListeners: 3 (5 unique)\nPeak listeners: 10\nMax listeners: 100\n"
                    + "Bitrate: 128 kbps"));
            assertTrue(info.contains("A live stream from the local test server."));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aStreamWhosePageIsBadIsNotAskedAgain() throws Exception {
        // A body with no comma-separated status gives nothing to show, so only the playlist's text
        // appears and no Listeners line.
        HttpServer server = AppHost.serve("text/html", "/7.html", "<html><body>No status here</body></html>");
        try {
            List<String> info = liveStreamInfo();
            assertTrue(info.contains("Live stream"));
            assertTrue(info.stream().noneMatch(text -> text.contains("Listeners")));
        } finally {
            server.stop(0);
        }
        // After the failed page the screen keeps the stream's URL as the one to skip.
        assertEquals(STREAM, screen.lastBadHtml);

        // The page is good now, but the stream is remembered as bad: its info shows without a fetch.
        server = AppHost.serve("text/html", "/7.html", "<html><body>3,1,10,100,5,128,Night Song</body></html>");
        try {
            List<String> info = liveStreamInfo();
            assertTrue(info.contains("Live stream"));
            assertFalse(info.contains("Live stream\n\nNight Song"));
        } finally {
            server.stop(0);
        }
    }
}
