/*
 * Checks the Audio19742 activity in three ways: launch and tap to play, tags shown for the exact
 * row asked for, and the live stream's status page. Track info is read through AppHost.trackInfo,
 * which waits on showingTrackInfo. The stream test serves a good page, then none, then the good
 * page again, and expects the song only in the first round.
 */
package com.mivorio.dev27966.app206587;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

/** The Audio19742 screen: what it does otherwise than Audio19740 (see Audio19740Test). */
@RunWith(RobolectricTestRunner.class)
public class Audio19742Test {
    private AppHost host;
    private Audio19742 screen;

    @Before
    public void open() throws Exception {
        host = new AppHost();
        screen = host.open(Audio19742.class).get();
    }

    /**
     * The host waits on this screen's flag and returns the dialog's texts as one string; row 1 is
     * Tone E and row 3 the stream.
     */
    private String trackInfo(int position) throws Exception {
        return host.trackInfo(screen, position, () -> screen.showingTrackInfo);
    }

    @Test
    public void opensFromTheLauncherListsAndPlaysATappedTrack() throws Exception {
        assertEquals(screen.getString(R.string.Audio19742_activity_title), screen.getTitle());
        assertTrue(AppHost.texts(AppHost.list(screen)).containsAll(List.of("Tone A", "Tone E", "Feed", "Live stream")));
        AppHost.list(screen).findViewHolderForAdapterPosition(1).itemView.performClick();
        host.run();
        AudioService audio = host.service(AudioService.class);
        assertTrue(audio.isPlaying());
        assertEquals("Tone E", audio.getCurrentItem().title);
    }

    @Test
    public void trackInfoShowsTheTagsOfTheTrackAsked() throws Exception {
        // Tags are registered for tone_e.ogg only, so seeing them in row 1's info shows the screen
        // read that row's file and not the first track's.
        AssetFileDescriptor fd = screen.getAssets().openFd("Audio19742/tone_e.ogg");
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        fd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sine Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        String info = trackInfo(1);
        assertTrue(info, info.contains("Tone E") && info.contains("Sine Band") && info.contains("2026"));
    }

    @Test
    public void streamStatusOfTheTrackAskedAndABadStatusPageIsNotAskedForAgain() throws Exception {
        // The first and fifth fields, 3 and 2, must come out as "Listeners: 3 (2 unique)".
        String page = "<html><body>3,1,5,50,2,64,Song Two</body></html>";
        HttpServer server = AppHost.serve("text/html", "/7.html", page);
        String info;
        try {
            info = trackInfo(3);
        } finally {
            server.stop(0);
        }
        assertTrue(info, info.contains("Live stream\n\nSong Two") && info.contains("Listeners: 3 (2 unique)"));

        // No page: the playlist's text only, and the stream is remembered as bad.
        server = AppHost.serve("text/html", "/other", "");
        try {
            info = trackInfo(3);
        } finally {
            server.stop(0);
        }
        // The playlist's own description still shows when the page is missing.
        assertTrue(info, info.contains("A live stream from the local test server.") && !info.contains("Song Two"));
        // The stream at row 3 is the one kept as bad.
        assertEquals("http://127.0.0.1:18080/Audio19742/stream", screen.lastBadHtml);

        // A good page again, but the song must stay absent because the stream is marked bad.
        server = AppHost.serve("text/html", "/7.html", page);
        try {
            info = trackInfo(3);
        } finally {
            server.stop(0);
        }
        assertTrue(info, info.contains("Live stream") && !info.contains("Song Two"));
    }
}
