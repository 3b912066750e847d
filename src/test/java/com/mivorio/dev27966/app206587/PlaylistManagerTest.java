/*
 * Runs each screen's playlist manager IntentService inside Robolectric, sends it LOAD, SAVE,
 * EXPAND and CANCEL intents, and reads the broadcasts it answers with through a registered
 * receiver. Manager wraps the static accessors of one manager class, because the set, get and
 * status method names differ. Session owns one created service, its receiver and a rising start
 * id, and must be closed to unregister and destroy them. send calls onStartCommand directly and
 * then polls the main looper until the expected number of broadcasts has arrived. Tests seed or
 * clear the manager's static playlist before a request and then check the status, playlist and
 * files it leaves behind.
 */
package com.mivorio.dev27966.app206587;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.text.format.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** The playlist managers, driven by the intents the screens send and read by their broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys share this one prefix with no screen name in it, unlike actions and broadcasts,
     * which carry the screen (see Session.prefix).
     */
    private static final String EXTRA = "com.mivorio.dev27966.app206587.PlaylistManager.extra.";
    /**
     * One day in milliseconds, kept as a string; load parses it into the long MAX_AGE_MILLISECS
     * extra.
     */
    private static final String DAY = "86400000";

    private final Application context = RuntimeEnvironment.getApplication();

    /** A manager with its static accessors, whose names differ from one manager to another. */
    private static final class Manager {
        final Class<? extends IntentService> type;
        final Consumer<Playlist> setPlaylist;
        final Supplier<Playlist> playlist;
        final Function<ContextWrapper, PlaylistStatus> status;

        Manager(Class<? extends IntentService> type, Consumer<Playlist> setPlaylist,
                Supplier<Playlist> playlist, Function<ContextWrapper, PlaylistStatus> status) {
            this.type = type;
            this.setPlaylist = setPlaylist;
            this.playlist = playlist;
            this.status = status;
        }

        /** "Audio19740" for Audio19740_PlaylistManager. */
        String screen() {
            return type.getSimpleName().replace("_PlaylistManager", "");
        }
    }

    /**
     * Tests pick MANAGERS[1], [3], [5] and [6] by position, so reordering this array changes which
     * manager each test drives.
     */
    private static final Manager[] MANAGERS = {
        new Manager(Audio19739_PlaylistManager.class, Audio19739_PlaylistManager::setCurrentPlaylist,
                Audio19739_PlaylistManager::getCurrentPlaylist, Audio19739_PlaylistManager::getStatus),
        new Manager(Audio19740_PlaylistManager.class, Audio19740_PlaylistManager::setCurrentPlaylist,
                Audio19740_PlaylistManager::getCurrentPlaylist, Audio19740_PlaylistManager::readStatus),
        new Manager(Audio19741_PlaylistManager.class, Audio19741_PlaylistManager::setPlaylist,
                Audio19741_PlaylistManager::getPlaylist, Audio19741_PlaylistManager::getStatus),
        new Manager(Audio19742_PlaylistManager.class, Audio19742_PlaylistManager::setCurrentPlaylist,
                Audio19742_PlaylistManager::getCurrentPlaylist, Audio19742_PlaylistManager::readStatus),
        new Manager(Audio19744_PlaylistManager.class, Audio19744_PlaylistManager::setCurrentPlaylist,
                Audio19744_PlaylistManager::getCurrentPlaylist, Audio19744_PlaylistManager::getStatus),
        new Manager(Audio19745_PlaylistManager.class, Audio19745_PlaylistManager::setCurrentPlaylist,
                Audio19745_PlaylistManager::getCurrentPlaylist, Audio19745_PlaylistManager::getStatus),
        new Manager(Audio19746_PlaylistManager.class, Audio19746_PlaylistManager::setLoadedPlaylist,
                Audio19746_PlaylistManager::getLoadedPlaylist, Audio19746_PlaylistManager::getStoredStatus),
    };

    /** One running manager service and the broadcasts it has sent, received as a screen does. */
    private final class Session {
        final Manager manager;
        final ServiceController<? extends IntentService> controller;
        final List<Intent> received = new ArrayList<>();
        /**
         * Collects every matching broadcast in arrival order; send clears it before each request.
         */
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        /**
         * Incremented before each onStartCommand, so every request in a session gets a new, higher
         * id.
         */
        int startId;

        Session(Manager manager) {
            this.manager = manager;
            IntentFilter filter = new IntentFilter();
            // All five broadcast names are listed, so an unexpected reply such as ERROR instead of
            // PLAYLIST_LOADED still arrives and fails the name assertion rather than a timeout.
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix("broadcast") + name);
            }
            // An intent's categories must all appear in the filter, so adding DEFAULT lets
            // broadcasts that carry that category match as well.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            context.registerReceiver(receiver, filter);
            // create() runs onCreate only; requests come later, as direct onStartCommand calls on
            // controller.get().
            controller = Robolectric.buildService(manager.type).create();
        }

        String prefix(String kind) {
            // For Audio19740 and the kind "action", this gives
            // com.mivorio.dev27966.app206587.Audio19740.PlaylistManager.action., to which the
            // request name is appended.
            return "com.mivorio.dev27966.app206587." + manager.screen() + ".PlaylistManager." + kind + ".";
        }

        Intent request(String action, String... extras) {
            // The explicit component targets the manager class, and the action chooses the work.
            Intent intent = new Intent(prefix("action") + action, null, context, manager.type);
            // Extras must come in name, value pairs, each value stored as a string under the
            // shared EXTRA prefix.
            for (int i = 0; i < extras.length; i += 2) {
                intent.putExtra(EXTRA + extras[i], extras[i + 1]);
            }
            return intent;
        }

        /** Starts the manager with the intent and waits for the broadcasts it ends with. */
        List<Intent> send(Intent intent, int broadcasts) throws InterruptedException {
            received.clear();
            controller.get().onStartCommand(intent, 0, ++startId);
            // Waits at most ten seconds, sleeping 5 ms and idling the main looper on each turn so
            // that broadcasts posted to it reach the receiver.
            long end = System.currentTimeMillis() + 10000;
            while (received.size() < broadcasts && System.currentTimeMillis() < end) {
                Thread.sleep(5);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Also fails when more broadcasts landed than expected, because several can be
            // delivered in the same idle before the loop checks the count again.
            assertEquals(broadcasts, received.size());
            // A copy, so the next send's clear does not empty a list a test still holds.
            return new ArrayList<>(received);
        }

        List<Intent> load(String fileName, String maxAge) throws InterruptedException {
            Intent intent = request("LOAD", "FILENAME", fileName);
            // MAX_AGE_MILLISECS goes as a long: with "0" a file loads however old it is, and with
            // DAY one older than a day is refused as STALE.
            intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", Long.parseLong(maxAge));
            return send(intent, 1);
        }

        void close() {
            context.unregisterReceiver(receiver);
            controller.destroy();
        }
    }

    private static void assertBroadcast(Intent intent, String name, String... extras) {
        // The action text is the failure message, so a wrong broadcast shows which one came.
        assertTrue(intent.getAction(), intent.getAction().endsWith(".broadcast." + name));
        for (int i = 0; i < extras.length; i += 2) {
            // Only the listed extras are checked, each read as a string; any others are ignored.
            assertEquals(extras[i + 1], intent.getStringExtra(EXTRA + extras[i]));
        }
    }

    /** The playlist of the resource arrays as the screens' expanders read them. */
    private Playlist fromResources(String id) {
        // Always reads the Audio19739 arrays whatever the id, so playlists built here differ only
        // in their id.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.id = id;
        return expander.fromResources(context, R.array.Audio19739_track_files, R.array.Audio19739_track_titles,
                R.array.Audio19739_track_descriptions, R.array.Audio19739_track_types).build();
    }

    /**
     * The EXPAND request a screen sends, with Audio19744's arrays: two assets, a web file and a feed
     * that no server answers here, so it stays as it is.
     */
    private static Intent expand(Session session, String fileName) {
        Intent intent = session.request("EXPAND", "FILENAME", fileName);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio19744_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio19744_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio19744_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio19744_track_types);
        // With SAVE_AFTER_EXPANDING, the manager answers with two broadcasts, PLAYLIST_EXPANDED
        // and then PLAYLIST_SAVED.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    @Test
    public void eachManagerExpandsSavesAndLoadsTheSeededPlaylist() throws Exception {
        for (Manager manager : MANAGERS) {
            Session session = new Session(manager);
            // The id starts with the screen name, and the loaded playlist's folder is later
            // expected to equal that name.
            String id = manager.screen() + "/playlist_206587_27966";
            String fileName = manager.screen() + "_playlist.json";
            Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(context);
            seed.id = id;
            // The seed has an id but no items; EXPAND fills it from the request's arrays, which
            // gives four items.
            manager.setPlaylist.accept(seed.build());

            List<Intent> expanded = session.send(expand(session, fileName), 2);
            assertBroadcast(expanded.get(0), "PLAYLIST_EXPANDED", "PLAYLIST_ID", id);
            assertBroadcast(expanded.get(1), "PLAYLIST_SAVED", "FILENAME", fileName);
            assertEquals(PlaylistStatus.SAVED, manager.status.apply(context));
            Playlist expandedPlaylist = manager.playlist.get();
            assertEquals(4, expandedPlaylist.size());

            // Clearing the static playlist makes sure the loaded playlist comes from the saved
            // file and not from memory.
            manager.setPlaylist.accept(null);
            assertBroadcast(session.load(fileName, DAY).get(0), "PLAYLIST_LOADED", "FILENAME", fileName);
            // A file saved moments ago is younger than DAY, so its status is FRESH; the screen
            // name labels the failure.
            assertEquals(manager.screen(), PlaylistStatus.FRESH, manager.status.apply(context));
            Playlist loaded = manager.playlist.get();
            assertTrue(loaded.isSamePlaylist(expandedPlaylist));
            assertEquals(manager.screen(), loaded.folder);
            assertEquals(4, loaded.size());
            for (int i = 0; i < 4; i++) {
                assertTrue(loaded.getItem(i).isSameAs(expandedPlaylist.getItem(i)));
                assertEquals(expandedPlaylist.getItem(i).description, loaded.getItem(i).description);
            }
            session.close();
        }
    }

    @Test
    public void loadingAMissingFileReportsNotFound() throws Exception {
        Session session = new Session(MANAGERS[1]);
        Playlist before = fromResources("Audio19740/before");
        MANAGERS[1].setPlaylist.accept(before);
        // A missing file is reported as NOT_FOUND with its name, and the manager keeps the very
        // same playlist object.
        assertBroadcast(session.load("Audio19740_playlist.json", DAY).get(0), "PLAYLIST_NOT_LOADED",
                "STATUS", "NOT_FOUND", "FILENAME", "Audio19740_playlist.json");
        assertSame(before, MANAGERS[1].playlist.get());
        session.close();
    }

    @Test
    public void aFileFromAnOldExpansionIsStaleThoughSavedNow() throws Exception {
        Manager manager = MANAGERS[3];
        Session session = new Session(manager);
        Playlist old = fromResources("Audio19742/old");
        // Two days back, which is older than the one-day limit given as DAY.
        old.timestamp = System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS;
        manager.setPlaylist.accept(old);
        assertBroadcast(session.send(session.request("SAVE", "FILENAME", "old.json"), 1).get(0),
                "PLAYLIST_SAVED", "FILENAME", "old.json");

        // With DAY, the file just written is STALE, so the age comes from the saved timestamp and
        // not from the file's time; with "0" it loads and keeps that timestamp.
        assertBroadcast(session.load("old.json", DAY).get(0), "PLAYLIST_NOT_LOADED", "STATUS", "STALE");
        assertBroadcast(session.load("old.json", "0").get(0), "PLAYLIST_LOADED");
        assertEquals(old.timestamp, manager.playlist.get().timestamp);
        session.close();
    }

    @Test
    public void errorsAreBroadcastWithTheirStatus() throws Exception {
        Manager manager = MANAGERS[5];
        Session session = new Session(manager);
        manager.setPlaylist.accept(null);
        // With no seed playlist, EXPAND sends only one ERROR with ERROR_EXPANDING and no
        // PLAYLIST_ID, and SAVE with nothing to save gives ERROR_SAVING with its file name.
        Intent noSeed = session.send(expand(session, "seedless.json"), 1).get(0);
        assertBroadcast(noSeed, "ERROR", "STATUS", "ERROR_EXPANDING");
        assertFalse(noSeed.hasExtra(EXTRA + "PLAYLIST_ID"));
        assertBroadcast(session.send(session.request("SAVE", "FILENAME", "none.json"), 1).get(0),
                "ERROR", "STATUS", "ERROR_SAVING", "FILENAME", "none.json");

        try (OutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            // The JSON is cut short, with no closing brace for the object, and it fails to load.
            out.write("{\"timestamp\": 1, \"items\": [{\"url\": \"x\", \"type\": \"VINYL\"}]".getBytes("UTF-8"));
        }
        assertBroadcast(session.load("broken.json", "0").get(0), "PLAYLIST_NOT_LOADED", "STATUS", "ERROR_LOADING");
        try (OutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            // Well formed this time and carrying both play modes, yet with the item type VINYL it
            // still ends as ERROR_LOADING, and the playlist stays null.
            out.write("{\"timestamp\": 1, \"shuffleMode\": \"SEQUENTIAL\", \"repeatMode\": \"OFF\", \"items\": [{\"url\": \"x\", \"type\": \"VINYL\"}]}".getBytes("UTF-8"));
        }
        assertBroadcast(session.load("broken.json", "0").get(0), "PLAYLIST_NOT_LOADED", "STATUS", "ERROR_LOADING");
        assertNull(manager.playlist.get());
        session.close();
    }

    @Test
    public void cancelStopsTheWorkThatFollows() throws Exception {
        Manager manager = MANAGERS[6];
        Session session = new Session(manager);
        manager.setPlaylist.accept(fromResources("Audio19746/saved"));
        session.send(session.request("SAVE", "FILENAME", "saved.json"), 1);
        manager.setPlaylist.accept(null);

        // CANCEL is sent without waiting for any broadcast; the LOAD after it is the request
        // reported as CANCELLED_LOADING, and it leaves the playlist null.
        session.controller.get().onStartCommand(session.request("CANCEL"), 0, ++session.startId);
        assertBroadcast(session.load("saved.json", DAY).get(0), "ERROR", "STATUS", "CANCELLED_LOADING",
                "FILENAME", "saved.json");
        assertEquals(PlaylistStatus.CANCELLED_LOADING, manager.status.apply(context));
        assertNull(manager.playlist.get());
        session.close();

        // An expand that follows a cancel is reported once, as cancelled, before the next request.
        for (Manager each : MANAGERS) {
            session = new Session(each);
            each.setPlaylist.accept(fromResources(each.screen() + "/seed"));
            session.controller.get().onStartCommand(session.request("CANCEL"), 0, ++session.startId);
            // Both requests are started before send, so the expand and then the load follow the
            // cancel; send waits for two broadcasts, one for each request.
            session.controller.get().onStartCommand(expand(session, "cancelled.json"), 0, ++session.startId);
            Intent load = session.request("LOAD", "FILENAME", "cancelled.json");
            List<Intent> received = session.send(load, 2);
            assertBroadcast(received.get(0), "ERROR", "STATUS", "CANCELLED_EXPANDING");
            assertBroadcast(received.get(1), "ERROR", "STATUS", "CANCELLED_LOADING");
            session.close();
        }
    }
}
