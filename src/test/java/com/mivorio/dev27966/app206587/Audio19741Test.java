/*
 * Covers the Audio19741 activity's launch, tap to play and the live stream's info, using
 * AppHost.trackInfo to open and read the info dialog for a row. The stream test runs three rounds
 * against a local server: first a good status page, then a server without the page, then the good
 * page again. It checks that after the failure the screen keeps the stream in lastBadHtml and
 * shows no status from it afterwards.
 */
package com.mivorio.dev27966.app206587;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The Audio19741 screen: what it does otherwise than Audio19740 (see Audio19740Test). */
@RunWith(RobolectricTestRunner.class)
public class Audio19741Test {
    /**
     * The value lastBadHtml must hold after the round without a page.
     */
    private static final String STREAM = "http://127.0.0.1:18080/Audio19741/stream";
    private AppHost host;
    private Audio19741 screen;

    @Before
    public void open() throws Exception {
        host = new AppHost();
        screen = host.open(Audio19741.class).get();
    }

    private String trackInfo(int position) throws Exception {
        // The supplier gives the host this screen's showingTrackInfo flag to wait on, and the
        // dialog's texts come back as one string; position 3 is the stream row.
        return host.trackInfo(screen, position, () -> screen.showingTrackInfo);
    }

    @Test
    public void opensFromTheLauncherListsAndPlaysATappedTrack() throws Exception {
        assertEquals(screen.getString(R.string.Audio19741_activity_title), screen.getTitle());
        assertTrue(AppHost.texts(AppHost.list(screen)).containsAll(List.of("Tone A", "Tone E", "Feed", "Live stream")));
        AppHost.list(screen).findViewHolderForAdapterPosition(1).itemView.performClick();
        host.run();
        AudioService audio = host.service(AudioService.class);
        assertTrue(audio.isPlaying());
        assertEquals("Tone E", audio.getCurrentItem().title);
    }

    @Test
    public void streamStatusAndABadStatusPageIsNotAskedForAgain() throws Exception {
        // The asserts show the fields in use: the first is listeners, the fifth unique listeners,
        // the sixth the bitrate and the seventh the song.
        String page = "<html><body>12,1,30,100,9,128,Song One</body></html>";
        HttpServer server = AppHost.serve("text/html", "/7.html", page);
        String info;
        try {
            info = trackInfo(3);
        } finally {
            server.stop(0);
        }
        // The info text is the assert's message, so a failure prints what the dialog held.
        assertTrue(info, info.contains("Live stream\n\nSong One") && info.contains("Listeners: 12 (9 unique)")
                && info.contains("Bitrate: 128 kbps") && info.contains("A live stream from the local test server."));

        // The server answers without the page: the dialog shows the playlist's text only, and the
        // stream is remembered as bad.
        server = AppHost.serve("text/html", "/other", "");
        try {
            info = trackInfo(3);
        } finally {
            server.stop(0);
        }
        // Without the page, neither the song nor the Online status line appears.
        assertFalse(info, info.contains("Song One") || info.contains("Online"));
        assertEquals(STREAM, screen.lastBadHtml);

        // The bad stream's page is not asked for again, even once it answers.
        server = AppHost.serve("text/html", "/7.html", page);
        try {
            info = trackInfo(3);
        } finally {
            server.stop(0);
        }
        // The good page is served again, but the stream stays marked bad, so the song is still
        // missing.
        assertTrue(info, info.contains("Live stream") && !info.contains("Song One"));
    }
}
