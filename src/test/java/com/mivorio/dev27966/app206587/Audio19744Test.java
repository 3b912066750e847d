/*
 * Opens the Audio19744 activity while a local feed is served, because this screen's manager
 * expands and saves the playlist during start-up rather than on a refresh. It then checks the
 * listed rows, the saved file read back through Playlist.PlaylistFile, and tap to play.
 */
package com.mivorio.dev27966.app206587;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The Audio19744 screen, opened from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio19744Test {
    @Test
    public void opensListsItsExpandedAndSavedPlaylistAndPlaysATappedTrack() throws Exception {
        AppHost host = new AppHost();
        HttpServer server = AppHost.serve("application/rss+xml", "/Audio19744/feed.xml", "<rss><channel>"
                + "<item><title>Episode 1</title><enclosure url=\"http://127.0.0.1:18080/1.ogg\" type=\"audio/ogg\"/></item>"
                + "</channel></rss>");
        Audio19744 screen;
        try {
            // The server has to be up while open() runs; it is stopped straight after, before any
            // assert.
            screen = host.open(Audio19744.class).get();
        } finally {
            server.stop(0);
        }
        assertEquals(screen.getString(R.string.Audio19744_activity_title), screen.getTitle());
        List<String> rows = AppHost.texts(AppHost.list(screen));
        // The row list is the assert's message, so a failure shows what was listed.
        assertTrue(rows.toString(), rows.containsAll(List.of("Tone A", "Tone E", "Episode", "Episode 1")));
        assertFalse(rows.contains("Feed"));

        // The manager expanded the feed and saved the playlist it made.
        assertEquals(PlaylistStatus.SAVED, Audio19744_PlaylistManager.getStatus(screen));
        // Loading the JSON file into a new PlaylistFile gives the saved list; index 3 holds the
        // expanded episode.
        Playlist.PlaylistFile saved = new Playlist.PlaylistFile();
        saved.load(screen, "Audio19744_playlist.json");
        assertEquals("Episode 1", saved.getPlaylist(screen).getItem(3).title);

        AppHost.list(screen).findViewHolderForAdapterPosition(1).itemView.performClick();
        host.run();
        AudioService audio = host.service(AudioService.class);
        assertTrue(audio.isPlaying());
        assertEquals("Tone E", audio.getCurrentItem().title);
    }
}
