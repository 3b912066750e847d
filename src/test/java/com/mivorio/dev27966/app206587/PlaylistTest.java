/*
 * Exercises Playlist and AudioItem directly. It covers PlaylistExpander turning file arrays into
 * items, including RSS feeds fetched from a local HttpServer, and cancelling an expansion from
 * another thread. It also covers advancing under the repeat and shuffle modes, matching items and
 * indexes between playlists built from the same files, and carrying an AudioItem through a Parcel.
 * serve keeps the server for stopServer, which also releases any request held at /stall so that
 * the server threads end with the test. tones builds playlists of asset items named tone0.ogg
 * upward.
 */
package com.mivorio.dev27966.app206587;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The rules the screens and the player rest on: expansion, play order and copies of a playlist. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The first item has both a plain title and an itunes title, the middle one has no enclosure,
     * and the third lists its enclosure before its title; the expansion test expects "First", then
     * "Second", and no item for the middle one.
     */
    private static final String FEED = "<?xml version=\"1.0\"?>\n"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Test feed</title>"
            + "<item><title>First</title><itunes:title>Not this</itunes:title>"
            + "<description>One</description><enclosure url=\"http://127.0.0.1/1.ogg\" type=\"audio/ogg\"/></item>"
            + "<item><title>No audio</title></item>"
            + "<item><enclosure type=\"audio/ogg\" url=\"http://127.0.0.1/2.ogg\"/><title>Second</title></item>"
            + "</channel></rss>";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * release lets a /stall request finish, and stalled counts down once such a request has
     * arrived, so the cancel test knows the expander is blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final CountDownLatch stalled = new CountDownLatch(1);
    private HttpServer server;

    /** Serves the feed at /feed.xml, a 404 elsewhere, and never answers /stall until released. */
    private String serve() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into the returned base
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/stall")) {
                stalled.countDown();
                try {
                    // Waits at most ten seconds, so the handler thread ends even when a test never
                    // releases it.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // Every path gets the feed body, but only /feed.xml gets status 200; all others get
            // 404.
            byte[] body = FEED.getBytes("UTF-8");
            exchange.sendResponseHeaders(path.equals("/feed.xml") ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // A cached pool means a held /stall request does not block other requests to the same
        // server.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Releasing before stop lets a held /stall handler return.
        release.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    private static Playlist.PlaylistExpander expand(String[] files, String... types) {
        // The file names also serve as titles and descriptions.
        return new Playlist.PlaylistExpander("Audio19740/test", "Test").expand(files, files, files, types);
    }

    private static Playlist tones(int count) {
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "tone" + i + ".ogg";
            types[i] = "asset";
        }
        return expand(files, types).build();
    }

    @Test
    public void aFeedServedOnThisMachineExpandsIntoItsItems() throws Exception {
        String base = serve();
        long before = System.currentTimeMillis();
        // Types are given as both "Feed" and "feed", and both are handled as feeds.
        Playlist playlist = expand(new String[] {"tone.ogg", base + "/feed.xml", base + "/gone.xml"},
                "asset", "Feed", "feed").build();

        // Four items: the asset, the two feed items that have enclosures, and the unreadable feed
        // kept as one item.
        assertEquals(4, playlist.size());
        assertEquals("tone.ogg", playlist.getUrlAt(0));
        AudioItem first = playlist.getItem(1);
        // The enclosure url becomes the item url, the plain title wins over the itunes title, and
        // a feed's item is typed FILE.
        assertEquals("http://127.0.0.1/1.ogg", first.url);
        assertEquals("First", first.title);
        assertEquals("One", first.description);
        assertEquals(AudioItem.TrackType.FILE, first.trackType);
        assertEquals("Second", playlist.getItem(2).title);
        // A feed that cannot be read stays in the list as it is.
        assertEquals(base + "/gone.xml", playlist.getUrlAt(3));
        assertEquals(AudioItem.TrackType.FEED, playlist.getItem(3).trackType);
        assertTrue(playlist.timestamp >= before);
        // The folder is the part of the id before the slash: Audio19740 from Audio19740/test.
        assertEquals("Audio19740", playlist.folder);
    }

    @Test
    public void onlyScreensWithAFeedGoThroughTheirManager() {
        // The types array comes first and the files array second.
        assertTrue(Playlist.isExpandable(context, R.array.Audio19740_track_types, R.array.Audio19740_track_files));
        // Every playlist has a feed; the launcher's arrays stand for one without.
        assertFalse(Playlist.isExpandable(context, R.array.activity_000_titles, R.array.activity_000_entries));
    }

    @Test
    public void cancelFromAnotherThreadEndsAnExpansionAtOnce() throws Exception {
        String base = serve();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio19740/test", "Test");
        // A new expander reports pending before expand is called.
        assertTrue(expander.isPending());
        String[] files = {"tone.ogg", base + "/stall", "after.ogg"};
        Thread worker = new Thread(() -> expander.expand(files, files, files,
                new String[] {"asset", "feed", "asset"}));
        worker.start();
        // Cancels only once the worker is blocked inside the /stall fetch.
        assertTrue(stalled.await(5, TimeUnit.SECONDS));
        assertTrue(expander.isRunning());

        expander.cancel();
        worker.join(5000);
        assertFalse(worker.isAlive());
        assertTrue(expander.isCancelled());
        assertFalse(expander.isRunning());
        // Items gathered before the cancel remain, namely the asset and the stalled feed kept as
        // it is; after.ogg is never reached, so the size is 2.
        Playlist playlist = expander.build();
        assertEquals(2, playlist.size());
        assertEquals(base + "/stall", playlist.getUrlAt(1));
    }

    @Test
    public void repeatModesDecideWhereAPlaylistGoesNext() {
        Playlist playlist = tones(3);
        StringBuilder visited = new StringBuilder();
        // Starting before the first track, each AUTOMATIC advance moves one on, giving 0, 1 and 2;
        // at the end it returns false and stays on 2.
        while (playlist.advance(Playlist.AdvanceType.AUTOMATIC)) {
            visited.append(playlist.getCurrentIndex());
        }
        assertEquals("012", visited.toString());
        assertEquals(2, playlist.getCurrentIndex());
        // A MANUAL advance wraps from the last track to 0 even without repeat, and previous wraps
        // back from 0 to 2.
        assertTrue(playlist.advance(Playlist.AdvanceType.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.advance(Playlist.AdvanceType.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());

        // ONE_TRACK keeps an AUTOMATIC advance on the same track, while a MANUAL advance still
        // moves on.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.advance(Playlist.AdvanceType.AUTOMATIC);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceType.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());
        // An empty playlist cannot advance.
        assertFalse(tones(0).advance(Playlist.AdvanceType.MANUAL));
    }

    @Test
    public void shufflePlaysEveryTrackOncePerRoundFromTheCurrentOne() {
        Playlist playlist = tones(6);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(4);
        // Shuffling after setCurrentIndex(4) puts track 4 first in the new order, as round[0]
        // shows.
        playlist.shuffle();

        int[] round = new int[6];
        Set<Integer> seen = new HashSet<>();
        for (int k = 0; k < 6; k++) {
            round[k] = playlist.getCurrentIndex();
            seen.add(round[k]);
            playlist.advance(Playlist.AdvanceType.AUTOMATIC);
        }
        assertEquals(4, round[0]);
        assertEquals(6, seen.size());
        // After six advances with ALL_TRACKS, the round comes back to 4, and previous goes to the
        // last track of the round.
        assertEquals(4, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(round[5], playlist.getCurrentIndex());

        assertTrue(playlist.hasSameOrder(playlist));
        // A fresh playlist of six tones in file order has a different order from the shuffled one.
        assertFalse(playlist.hasSameOrder(tones(6)));
    }

    @Test
    public void indexesMapBetweenCopiesOfAPlaylist() {
        Playlist shown = tones(3);
        Playlist copy = tones(3);
        // Two playlists built from the same id and files count as the same playlist and share an
        // order, but matches holds only for the playlist itself; another id with no items is not
        // the same.
        assertTrue(shown.isSamePlaylist(copy));
        assertFalse(shown.isSamePlaylist(null));
        assertFalse(shown.isSamePlaylist(new Playlist.PlaylistExpander("Audio19741/test", "Test").build()));
        assertTrue(shown.matches(shown));
        assertFalse(shown.matches(copy));
        assertTrue(shown.hasSameOrder(copy));

        assertEquals(2, copy.indexOf(shown.getItem(2)));
        AudioItem retitled = new AudioItem("tone1.ogg", "Renamed", null, AudioItem.TrackType.ASSET);
        // indexOf needs the title to agree as well as the url, while indexOfUrl looks at the url
        // alone: a retitled tone1 gives -1 by item and 1 by url.
        assertEquals(-1, copy.indexOf(retitled));
        assertEquals(1, copy.indexOfUrl(retitled.url));
        assertEquals(-1, copy.indexOf(AudioItem.empty()));
        // Two empty items never count as the same, and null never matches an item.
        assertFalse(AudioItem.areSame(AudioItem.empty(), AudioItem.empty()));
        assertFalse(AudioItem.areSame(null, shown.getItem(0)));
        assertTrue(AudioItem.areSame(copy.getItem(0), shown.getItem(0)));

        copy.setCurrentIndex(1);
        assertTrue(copy.isCurrentIndex(1));
        assertEquals("tone1.ogg", copy.getCurrentItem().url);
        // Index 3 is past the end, so no track is current: getCurrentIndex gives -1 and getItem(3)
        // gives null.
        copy.setCurrentIndex(3);
        assertEquals(-1, copy.getCurrentIndex());
        assertFalse(copy.isCurrentIndex(-1));
        assertNull(copy.getItem(3));
        assertNull(copy.getUrlAt(-1));
    }

    @Test
    public void trackTypesAnswerTheScreensQuestionsAndSurviveAParcel() {
        Playlist playlist = new Playlist.PlaylistExpander(context).fromResources(context,
                R.array.Audio19744_track_files, R.array.Audio19744_track_titles,
                R.array.Audio19744_track_descriptions, R.array.Audio19744_track_types).build();
        // In Audio19744's arrays, index 0 is an asset and index 2 is a web file.
        AudioItem asset = playlist.getItem(0);
        assertTrue(asset.isAsset());
        assertFalse(asset.isDownloadable() || asset.hasShareableUrl());
        AudioItem file = playlist.getItem(2);
        assertTrue(file.isDownloadable() && file.hasShareableUrl());
        assertFalse(file.trackType.isLiveStream());
        // parse accepts "Stream", and such an item is both downloadable and live.
        AudioItem stream = new AudioItem("http://127.0.0.1/live", "Live", null, AudioItem.TrackType.parse("Stream"));
        assertTrue(stream.isDownloadable() && stream.trackType.isLiveStream());
        assertFalse(AudioItem.empty().hasShareableUrl());

        // artist is set after building, so the parcel round trip is seen to carry it.
        file.artist = "Artist";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(file, 0);
        // Rewinds so that reading starts at the item just written.
        parcel.setDataPosition(0);
        AudioItem back = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();
        assertTrue(back.isSameAs(file));
        assertEquals("Artist", back.artist);
        assertEquals(file.description, back.description);
    }
}
