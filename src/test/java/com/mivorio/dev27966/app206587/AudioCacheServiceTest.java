/*
 * Exercises AudioCacheService by calling onStartCommand with action intents, against a loopback
 * HTTP server whose contexts serve a whole audio file, an HTML page, a 404 and a stream that
 * stalls after its first 1000 bytes. Any services the code under test starts are then run by
 * runStartedServices. await repeats that step, idles the main looper and scans the broadcasts
 * collected by the registered receiver until the wanted one arrives. Each test reads its results
 * from the returned broadcasts, the files on disk and the service's item accessors. The shared
 * startId counter gives every onStartCommand call, to the cache service or to a helper, its own
 * id.
 */
package com.mivorio.dev27966.app206587;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** AudioCacheService driven by its start intents, with its helper services run as a device would start them. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every action, broadcast and extra name used below; intents are built as P +
     * "AudioCache.action." + name, P + "extra." + name and so on.
     */
    private static final String P = "com.mivorio.dev27966.app206587.";
    /**
     * Body served in full by /tone.mp3 and in part by /slow.mp3; 50000 bytes, filled in setUp.
     */
    private static final byte[] AUDIO = new byte[50000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts gathered by the receiver in setUp; await removes each one it returns, so a later
     * await for the same action needs a new broadcast.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Running helper services keyed by class name, so runStartedServices hands later intents to
     * the same instance as long as it has not stopped itself.
     */
    private final Map<String, ServiceController<? extends Service>> helpers = new HashMap<>();
    /**
     * Holds the /slow.mp3 handler after its first 1000 bytes; released by the cancel test or by
     * tearDown.
     */
    private final CountDownLatch releaseSlow = new CountDownLatch(1);
    /**
     * Counts hits on /tone.mp3, letting a test prove that a download was served from disk and not
     * fetched again.
     */
    private final AtomicInteger audioRequests = new AtomicInteger();
    /**
     * Volatile because the server's pool thread writes it and the test thread reads it.
     */
    private volatile String acceptHeader;
    private HttpServer server;
    private String base;
    private AudioCacheService service;
    /**
     * Raised before every onStartCommand, for the cache service and helpers alike, so no two calls
     * share an id.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        // A byte pattern instead of zeros, so assertArrayEquals fails if the saved file is an
        // empty buffer or has bytes out of place.
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) (i * 7);
        }
        // Port 0 makes the system choose a free port on the loopback address; a backlog of 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A cached pool gives each request its own thread, so the stalled /slow.mp3 handler does
        // not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/tone.mp3", exchange -> {
            audioRequests.incrementAndGet();
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            send(exchange, 200, "audio/mpeg", AUDIO);
        });
        // Answers 200 but with an HTML content type, to check that a reply that is not audio is
        // refused.
        server.createContext("/page.mp3", exchange -> send(exchange, 200, "text/html; charset=utf-8", "<html></html>".getBytes()));
        server.createContext("/missing.mp3", exchange -> send(exchange, 404, "text/plain", "gone".getBytes()));
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Length 0 means a chunked reply of unknown length, so the client cannot tell early
            // that the body is incomplete.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO, 0, 1000);
                // Flushing the first 1000 bytes lets the download reach DOWNLOADING before the
                // handler blocks.
                out.flush();
                // Waits at most 10 seconds, so even when nobody releases the latch the handler
                // ends.
                releaseSlow.await(10, TimeUnit.SECONDS);
                out.write(AUDIO, 1000, 1000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the pool thread can still see it.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        // Built from the port actually bound rather than a fixed one.
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"ALREADY_IN_CACHE", "DOWNLOADING", "DOWNLOADED", "DELETED", "STATUS_CHANGE",
                "ERROR", "SAVED", "LOADED", "CANCELLED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // An intent matches a filter only if every category it carries is in the filter, so this
        // lets broadcasts sent with the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // Only created, never started: tests call onStartCommand on it directly.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        // Released before stopping so a slow handler still waiting writes its rest and returns
        // instead of holding a thread.
        releaseSlow.countDown();
        server.stop(0);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // A fixed length taken from the body, so the client knows where the reply ends.
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void start(String action, String extra, String value) {
        // Sends one string extra under P + "extra." + extra; for example start("DOWNLOAD",
        // "FROM_URI", url) sends AudioCache.action.DOWNLOAD with extra.FROM_URI set to url.
        service.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value), 0, ++startId);
    }

    /** Runs the services the code started, each intent parcelled as on a device; one instance per class while it runs. */
    private void runStartedServices() {
        // Drains the queue of intents the code passed to startService, one at a time, including
        // any queued while earlier ones ran.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            Parcel parcel = Parcel.obtain();
            // Writing the intent to a parcel and reading it back puts its extras through the same
            // marshalling as on a device, so an extra that does not survive it fails here.
            i.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent delivered = Intent.CREATOR.createFromParcel(parcel);
            parcel.recycle();
            // Extras are unmarshalled lazily with this loader, which can find the app's own
            // Parcelable classes such as AudioCacheMap.
            delivered.setExtrasClassLoader(AudioCacheMap.class.getClassLoader());
            String name = i.getComponent().getClassName();
            ServiceController<? extends Service> running = helpers.get(name);
            // A helper that called stopSelf is destroyed and replaced, as the system would create
            // a new instance for the next start.
            if (running != null && shadowOf(running.get()).isStoppedBySelf()) {
                running.destroy();
                running = null;
            }
            if (running == null) {
                try {
                    // The class comes from the intent's component name; the controller is given
                    // the delivered intent and created before its first start.
                    running = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), delivered).create();
                } catch (ClassNotFoundException e) {
                    // An unknown class name fails the test.
                    throw new AssertionError(e);
                }
                helpers.put(name, running);
            }
            // Every intent, to a new or a reused instance, goes through onStartCommand with a
            // fresh id.
            running.get().onStartCommand(delivered, 0, ++startId);
        }
    }

    /** Waits for the service to broadcast AudioCache.broadcast.{action}, optionally with STATUS {status}. */
    private Intent await(String action, String status) throws InterruptedException {
        // Up to 1000 rounds of about 10 ms, so a broadcast has roughly ten seconds to arrive.
        for (int tries = 0; tries < 1000; tries++) {
            // Helpers run first, since the awaited broadcast may come from a service started in
            // the previous round.
            runStartedServices();
            // Idling the main looper delivers pending broadcasts to the receiver.
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : received) {
                if (intent.getAction().equals(P + "AudioCache.broadcast." + action)
                        && (status == null || status.equals(intent.getStringExtra(P + "extra.STATUS")))) {
                    // Removing inside the for-each does not throw because the method returns
                    // before the iterator moves on.
                    received.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no broadcast " + action + " " + status);
    }

    /**
     * Lists the STATUS extras of the STATUS_CHANGE broadcasts still in received, in arrival order;
     * any already taken out by await are missing.
     */
    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().endsWith("STATUS_CHANGE")) {
                statuses.add(intent.getStringExtra(P + "extra.STATUS"));
            }
        }
        return statuses;
    }

    @Test
    public void downloadLeavesTheFileAtTheCachePathAndASecondIsAlreadyInCache() throws Exception {
        String url = base + "/tone.mp3";
        // AUTOPLAY is expected back unchanged on the DOWNLOADED broadcast.
        service.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.AUTOPLAY", true), 0, ++startId);
        Intent downloaded = await("DOWNLOADED", null);
        assertEquals(url, downloaded.getStringExtra(P + "extra.FROM_URI"));
        assertTrue(downloaded.getBooleanExtra(P + "extra.AUTOPLAY", false));
        File file = new File(downloaded.getStringExtra(P + "extra.TO_PATH"));
        // The file lies directly inside the service's cache directory.
        assertEquals(new File(service.getCachePath()), file.getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertEquals("audio/*", acceptHeader);
        // await took only the DOWNLOADED broadcast, so all three status changes are still in
        // received.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        assertTrue(service.getItem(url).downloaded);
        assertEquals(file.getPath(), service.getFilePath(url));

        // The same URL again: the item is known and downloaded, so no new request reaches the
        // server.
        start("DOWNLOAD", "FROM_URI", url);
        Intent again = await("ALREADY_IN_CACHE", null);
        assertEquals(file.getPath(), again.getStringExtra(P + "extra.TO_PATH"));
        assertEquals(CacheItem.Status.READY, service.getStatus(url));

        // A service that has lost its index finds the whole file in place and fetches nothing.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        start("DOWNLOAD", "FROM_URI", url);
        await("DOWNLOADED", null);
        // Still one request in total, made by the first download.
        assertEquals(1, audioRequests.get());
    }

    @Test
    public void refusedOrFailedAnswersGiveErrorAndNoFile() throws Exception {
        // A 200 reply with a non-audio type and a 404 must both end the same way.
        for (String path : new String[]{"/page.mp3", "/missing.mp3"}) {
            String url = base + path;
            start("DOWNLOAD", "FROM_URI", url);
            // The ERROR status change is awaited before the ERROR broadcast; each await takes only
            // its own match.
            await("STATUS_CHANGE", "ERROR");
            Intent error = await("ERROR", null);
            assertEquals(url, error.getStringExtra(P + "extra.FILE"));
            assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").length() > 0);
            // getFilePath still gives the path the file would have had, for checking that neither
            // it nor its .part file was left behind.
            assertFalse(new File(service.getFilePath(url)).exists());
            assertFalse(new File(service.getFilePath(url) + ".part").exists());
        }
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String url = base + "/slow.mp3";
        start("DOWNLOAD", "FROM_URI", url);
        // Ensures the first 1000 bytes have arrived and the server is now blocked.
        await("DOWNLOADING", null);
        // As a screen does it: through the binder.
        LocalBinder<?> binder = (LocalBinder<?>) service.onBind(new Intent(app, AudioCacheService.class));
        ((AudioCacheService) binder.serviceReference.get()).cancelDownload(url);
        // Delivers any service start the cancel made before the server is let go, so the download
        // cannot finish ahead of the cancel.
        runStartedServices();
        // Unblocks the handler so the worker's read returns and it can act on the cancel.
        releaseSlow.countDown();
        await("STATUS_CHANGE", "CANCELLED");
        assertFalse(new File(service.getFilePath(url)).exists());
        assertFalse(new File(service.getFilePath(url) + ".part").exists());
        // The item stays in the cache, marked as not downloaded.
        assertFalse(service.getItem(url).downloaded);
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItemOrReportsWhyNot() throws Exception {
        String url = base + "/tone.mp3";
        start("DOWNLOAD", "FROM_URI", url);
        File file = new File(await("DOWNLOADED", null).getStringExtra(P + "extra.TO_PATH"));
        start("DELETE", "FROM_URI", url);
        // The DELETED broadcast names the path that was removed.
        assertEquals(file.getPath(), await("DELETED", null).getStringExtra(P + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.getItem(url).downloaded);
        // Deleting resets the item's status to READY as well as clearing downloaded.
        assertEquals(CacheItem.Status.READY, service.getStatus(url));

        // A path that cannot be deleted (a directory with a file in it) gives an error.
        File dir = new File(service.getCachePath(), "dir");
        // File.delete cannot remove a directory that still holds a file, which gives the failure
        // case.
        assertTrue(new File(dir, "inside").mkdirs());
        // Points the item at that directory so that DELETE tries it.
        service.setFilePath(url, dir.getPath());
        start("DELETE", "FROM_URI", url);
        Intent error = await("ERROR", null);
        // The message is the app's format string filled in with the path.
        assertEquals(app.getString(R.string.unable_to_delete_file, dir.getPath()),
                error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(dir.exists());
    }

    @Test
    public void offlineNothingIsQueued() {
        // With no active network the service must refuse at once.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        assertFalse(service.download(base + "/tone.mp3", false, false));
        // Nothing was queued: no service was started and no item was added.
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(service.contains(base + "/tone.mp3"));
    }

    @Test
    public void saveThenLoadInANewServiceRestoresTheItems() throws Exception {
        String url = base + "/tone.mp3";
        // A cache file that was never saved loads as an empty cache.
        start("LOAD_CACHE", "FILENAME", "Audio19745_cache.dat");
        // Loading a file that was never written still broadcasts LOADED.
        await("LOADED", null);
        assertFalse(service.contains(url));

        // Fills one item with every saved field and gives a second item only a status.
        service.setFilePath(url, "/x/track.mp3");
        service.setDownloaded(url, true);
        // 4200 is stored as the item's progress and checked after the reload.
        service.setItemState(url, 4200, CacheItem.Status.STOPPED);
        service.setItemStatus(base + "/other.mp3", CacheItem.Status.QUEUED);
        start("SAVE_CACHE", "FILENAME", "Audio19745_cache.dat");
        assertEquals("Audio19745_cache.dat", await("SAVED", null).getStringExtra(P + "extra.FILENAME"));

        // A fresh service has an empty map until LOAD_CACHE reads the saved file.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        start("LOAD_CACHE", "FILENAME", "Audio19745_cache.dat");
        await("LOADED", null);
        CacheItem item = service.getItem(url);
        assertEquals(CacheItem.Status.STOPPED, item.status);
        assertTrue(item.downloaded);
        assertEquals("/x/track.mp3", item.filePath);
        assertEquals(4200, item.progress);
        // Loading rebuilds the path-to-URL lookup as well.
        assertEquals(url, service.getUrl("/x/track.mp3"));
        assertEquals(CacheItem.Status.QUEUED, service.getStatus(base + "/other.mp3"));
        // The loaded map still reports status changes.
        service.setItemStatus(url, CacheItem.Status.PLAYING);
        assertEquals("PLAYING", await("STATUS_CHANGE", "PLAYING").getStringExtra(P + "extra.STATUS"));
    }
}
