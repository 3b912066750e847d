/*
 * The task runs on an AsyncTask worker and reads the page with HttpURLConnection. Any failure
 * leaves a reason code in status and gives ShoutcastInfo.empty(). On the main thread,
 * onPostExecute reports a non-zero status and then the result to the listener, unless the task was
 * cancelled.
 */
package com.mivorio.dev27966.app206587;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page of a live stream's server in the background. The page (/7.html on the
 * stream's host) holds one line: current listeners, status, peak, max, unique listeners, bitrate and
 * song title, separated by commas.
 */
public final class Downloader extends AsyncTask<String, Void, ShoutcastInfo> implements BackgroundTask {
    /** The page answered but holds no status line. */
    static final int BAD_PAGE = -1;
    /** The server could not be read. */
    static final int NO_CONNECTION = -2;
    /** The server answered with an error instead of the page. */
    static final int NO_PAGE = -3;

    /** Told the status, or ShoutcastInfo.empty() when there is none, and why not. */
    public interface LoadListener {
        void onLoaded(ShoutcastInfo info);

        /** status is BAD_PAGE, NO_CONNECTION or NO_PAGE; url names the stream. */
        default void onStatusChanged(String url, int status) {
        }
    }

    private LoadListener listener;
    private String url;
    /**
     * 0 means the page was read; otherwise it holds one of the codes above.
     */
    private int status;

    public Downloader(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        url = urls[0];
        Uri stream = Uri.parse(url);
        try {
            // Only the stream's scheme and host are kept, with the path replaced and the query
            // dropped.
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    stream.buildUpon().path("/7.html").query(null).build().toString()).openConnection();
            // The server sends the page only to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    status = NO_PAGE;
                    return ShoutcastInfo.empty();
                }
                // Tags are stripped, and the split stops at seven fields so a title may hold
                // commas. For example, "<body>5,1,10,100,4,128,Song, Part 2</body>" gives seven
                // fields, the last being "Song, Part 2".
                String[] fields = readText(connection.getInputStream()).replaceAll("<[^>]*>", "").trim().split(",", 7);
                if (fields.length < 7) {
                    status = BAD_PAGE;
                    return ShoutcastInfo.empty();
                }
                // The fields are passed in the order 1, 0, 4, 2, 3, 5, 6, that is status, current,
                // unique, peak, max, bitrate, title.
                return new ShoutcastInfo(Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[0].trim()),
                        Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[2].trim()),
                        Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
            } finally {
                connection.disconnect();
            }
        } catch (NumberFormatException e) {
            status = BAD_PAGE;
        } catch (IOException | IllegalArgumentException e) {
            status = NO_CONNECTION;
        }
        return ShoutcastInfo.empty();
    }

    private static String readText(InputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        try (Reader reader = new InputStreamReader(in, "UTF-8")) {
            char[] buffer = new char[1024];
            // Reading stops at the end of the stream or once 16384 chars are held, so at most one
            // more 1024-char chunk goes past that limit.
            for (int n; (n = reader.read(buffer)) > 0 && text.length() < 16384; ) {
                text.append(buffer, 0, n);
            }
        }
        return text.toString();
    }

    @Override
    protected void onCancelled() {
        // With the listener dropped, a cancelled task never calls back.
        listener = null;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (!isCancelled() && listener != null) {
            if (status != 0) {
                listener.onStatusChanged(url, status);
            }
            listener.onLoaded(info);
        }
    }
}
