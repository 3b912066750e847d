/*
 * onStartCommand runs on the main thread and queues each request on a single worker thread, so
 * downloads run one after another. A cancel only marks the URL, and the worker checks the mark
 * before it starts and between chunks. waiting counts the requests that are queued or running, and
 * when it drops to zero the service stops itself. Data goes to a ".part" file, which is renamed to
 * TO_PATH only after the last chunk.
 */
package com.mivorio.dev27966.app206587;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads a URL over HTTP to a file, one request at a time on a worker thread. A start intent
 * carries FROM_URI, TO_PATH, ACCEPT_HEADER, AUTOPLAY, OVERWRITE and UNACCEPTABLE_MIME_TYPES; the
 * CANCEL action with FROM_URI stops that URL's download, running or waiting. It reports through
 * the DOWNLOADING, DOWNLOADED (AUTOPLAY handed back), CANCELLED and ERROR (ERROR_MESSAGE)
 * broadcasts, each with FROM_URI. The file appears at TO_PATH only once it is whole.
 */
public class FileDownloader extends Service {
    private static final String PREFIX = "com.mivorio.dev27966.app206587.";
    private static final String CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String TO_PATH = PREFIX + "extra.TO_PATH";
    private static final String AUTOPLAY = PREFIX + "extra.AUTOPLAY";

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /** URLs whose download is to stop. */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
    /**
     * The count of requests queued or running; it is guarded by this object's lock.
     */
    private int waiting;
    /**
     * stopSelf with the newest id does nothing if a later start has arrived in between.
     */
    private int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public synchronized int onStartCommand(final Intent intent, int flags, int startId) {
        lastStartId = startId;
        String url = intent.getStringExtra(FROM_URI);
        if (CANCEL.equals(intent.getAction())) {
            // The mark is consumed by the worker when the URL's download checks it.
            cancelled.add(url);
            // With nothing queued, a cancel has nothing to stop, so the service ends at once.
            if (waiting == 0) {
                stopSelf(startId);
            }
        } else {
            // A new request clears an earlier cancel mark for the URL, so that mark cannot stop
            // this download.
            cancelled.remove(url);
            waiting++;
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent);
                    // download() catches its own failures, so finished() runs after every request.
                    finished();
                }
            });
        }
        return START_NOT_STICKY;
    }

    private synchronized void finished() {
        if (--waiting == 0) {
            stopSelf(lastStartId);
        }
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts the worker; the read loop sees the interrupt between chunks and
        // cancels.
        worker.shutdownNow();
    }

    private void download(Intent intent) {
        String url = intent.getStringExtra(FROM_URI);
        String toPath = intent.getStringExtra(TO_PATH);
        File target = new File(toPath);
        boolean autoPlay = intent.getBooleanExtra(AUTOPLAY, false);
        // Handles a cancel that came while the request was still queued; removing the mark means
        // it applies only once.
        if (cancelled.remove(url)) {
            sendBroadcast(message("CANCELLED", url));
            return;
        }
        // An existing target counts as whole, because files reach TO_PATH only by the rename
        // below.
        if (target.exists() && !intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false)) {
            // A whole file is already there and may not be overwritten.
            sendBroadcast(message("DOWNLOADED", url).putExtra(TO_PATH, toPath).putExtra(AUTOPLAY, autoPlay));
            return;
        }
        // For example, TO_PATH "/c/a.mp3" is written as "/c/a.mp3.part" until the download is
        // done.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any 2xx code passes. A 404 instead becomes an error like "HTTP 404 Not Found".
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null) {
                // Parameters and case are dropped, so "Audio/MPEG; charset=x" becomes "audio/mpeg"
                // before the refused types are checked.
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                for (String r : refused) {
                    if (r.equalsIgnoreCase(mimeType)) {
                        throw new IOException("Unacceptable MIME type " + mimeType);
                    }
                }
            }
            // DOWNLOADING goes out only once the response has passed every check.
            sendBroadcast(message("DOWNLOADING", url).putExtra(TO_PATH, toPath));
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // The mark is removed as it is seen, so it cancels this download only.
                    if (cancelled.remove(url) || Thread.currentThread().isInterrupted()) {
                        // The stream is closed before the partial file is deleted; the
                        // try-with-resources close that follows does nothing more.
                        out.close();
                        part.delete();
                        sendBroadcast(message("CANCELLED", url));
                        return;
                    }
                    out.write(buffer, 0, n);
                }
            }
            // A failed rename is reported like any other error, and the catch below deletes the
            // partial file.
            if (!part.renameTo(target)) {
                throw new IOException("Unable to write " + toPath);
            }
            sendBroadcast(message("DOWNLOADED", url).putExtra(TO_PATH, toPath).putExtra(AUTOPLAY, autoPlay));
        } catch (IOException | RuntimeException e) {
            // Any failure leaves no partial file behind. ERROR carries the exception's message,
            // which may be null.
            part.delete();
            sendBroadcast(message("ERROR", url).putExtra(PREFIX + "extra.ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** The broadcast FileDownloader.broadcast.{what} for the URL, kept within this app. */
    private Intent message(String what, String url) {
        // setPackage limits delivery to receivers in this app.
        return new Intent(PREFIX + "FileDownloader.broadcast." + what).addCategory(Intent.CATEGORY_DEFAULT)
                .setPackage(getPackageName()).putExtra(FROM_URI, url);
    }
}
