/*
 * Holds an ordered track list, a current index and a permutation used for shuffled play, and moves
 * through them under the shuffle and repeat modes. PlaylistExpander collects tracks, either as
 * written in resource arrays or by fetching RSS feeds for expandable tracks. Its build() copies
 * its fields into a new Playlist. PlaylistFile writes a playlist's fields and tracks to a private
 * JSON file and reads them back. The current index, play order and playback state are not stored,
 * so a loaded playlist starts with no current track and a fresh shuffle. build, getPlaylist and
 * beginSync all lock Playlist.class, which is how a playlist built on a worker thread becomes
 * visible to the thread that calls beginSync.
 */
package com.mivorio.dev27966.app206587;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a current track, a play order (shuffle and repeat) and the state of the
 * player on it. Screens build one from their four resource arrays through a
 * {@link PlaylistExpander}; their playlist managers expand it (feeds become their items) and keep
 * it in a JSON file through a {@link PlaylistFile}.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** How a screen's playlist is brought up to date. */
    public enum UpdateMode { AUTOMATIC }

    /** Why the playlist moves on: the listener asked for it, or the track ended. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    /**
     * One shared generator for every playlist's shuffle.
     */
    private static final Random RANDOM = new Random();

    /** Identifies the playlist: the asset folder of its tracks, a slash, and a name. */
    public final String id;
    public String title;
    /** The asset folder that local tracks' URLs are relative to, "" for none. */
    public final String folder;
    public String author;
    public String description;
    public String image;
    public String genre;
    public String location;
    public String info;
    public String subtitle;
    public String folderPath;
    public boolean rescanFolder;
    public boolean scanFolder;
    public int setSize;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The player's state on this playlist; never null. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** When the playlist was last expanded (epoch milliseconds), 0 if never. */
    long timestamp;

    private final List<AudioItem> items;
    /** The play order in SHUFFLE mode: order[k] is the index of the k-th track played. */
    private final int[] order;
    /**
     * -1 means no current track. setCurrentIndex, advance and previous keep it either -1 or a
     * valid index.
     */
    private int currentIndex = -1;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        // Copied, so later changes to the caller's list do not reach this playlist. Nothing here
        // resizes the list afterwards, which keeps order the same length as items.
        this.items = new ArrayList<>(items);
        // Example: id "music/rock" gives slash 5 and folder "music". An id with no slash, one
        // whose only slash is its first character, or a null id gives "".
        int slash = id == null ? -1 : id.lastIndexOf('/');
        folder = slash > 0 ? id.substring(0, slash) : "";
        // Starts as the identity permutation 0..n-1, so shuffle always permutes every index
        // exactly once.
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // currentIndex is still -1 here, so this is a plain random permutation with no track
        // pinned first.
        shuffle();
    }

    /**
     * Waits for any playlist being built on another thread (by a manager) and makes every
     * playlist built before visible to the calling thread.
     */
    public static synchronized void beginSync() {
    }

    /**
     * Whether the resource playlist has a track that expanding would replace (an expandable type
     * with a URL), so that it goes through its manager.
     */
    public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesRes);
        String[] files = resources.getStringArray(trackFilesRes);
        // Pairs stop at the shorter array, so a type without a file entry, or a file without a
        // type, is ignored.
        for (int i = 0; i < types.length && i < files.length; i++) {
            // A track counts only with both an expandable type and a non-empty file entry, since
            // an empty URL cannot be fetched.
            if (AudioItem.TrackType.parse(types[i]).isExpandable() && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The track at the index, or null for an index out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The URL of the track at the index (its cache key), or null for an index out of range. */
    public String getUrlAt(int index) {
        return isValidIndex(index) ? items.get(index).url : null;
    }

    /** The index of the current track, -1 for none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Makes the track at the index current; an index out of range leaves none current. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // Guarding -1 keeps index -1 from matching when no track is current.
        return index != -1 && index == currentIndex;
    }

    /** The index of the first track that {@link AudioItem#isSameAs is the same as} the item, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the first track with the URL, or -1. */
    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // A null URL matches nothing, not even a track whose URL is also null.
            if (url != null && url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /** Whether the other playlist is a copy of this one (the same id), loaded or expanded anew. */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists with null ids are never the same, even when they are the same object.
        return other != null && id != null && id.equals(other.id);
    }

    /** Whether the object is this very playlist, so that its indexes need no mapping. */
    public boolean matches(Object other) {
        return this == other;
    }

    /** Whether the other playlist plays the same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int k = 0; k < size(); k++) {
            // Each side maps position k through its own shuffle mode. A shuffled and a sequential
            // playlist therefore compare equal when the shuffled order happens to list the URLs in
            // sequence. TextUtils.equals treats two null URLs as equal.
            if (!TextUtils.equals(items.get(playIndex(k)).url, other.items.get(other.playIndex(k)).url)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Draws a new play order for SHUFFLE mode. The current track, if any, comes first, so that a
     * round plays every other track once after it.
     */
    public void shuffle() {
        // Fisher–Yates: each step swaps slot k with a random slot in 0..k, so every permutation is
        // equally likely.
        for (int k = order.length - 1; k > 0; k--) {
            int j = RANDOM.nextInt(k + 1);
            int swap = order[k];
            order[k] = order[j];
            order[j] = swap;
        }
        // Example: order [2,0,3,1] with track 3 current. At k=2, order[2] takes 2 and order[0]
        // becomes 3, giving [3,0,2,1]. The loop runs on after the swap, but no later slot holds
        // currentIndex.
        for (int k = 0; currentIndex != -1 && k < order.length; k++) {
            if (order[k] == currentIndex) {
                order[k] = order[0];
                order[0] = currentIndex;
            }
        }
    }

    /**
     * Moves to the next track in play order. An AUTOMATIC move (the track ended) stays on the
     * track in ONE_TRACK mode, and at the end of the order starts again in ALL_TRACKS mode and
     * stops in OFF mode. A MANUAL move always goes on, starting again after the last track. With
     * no current track, the first in play order becomes current.
     *
     * @return false when the playlist is empty or has ended (the last track stays current).
     */
    public boolean advance(AdvanceType type) {
        // An empty playlist has nothing that can become current.
        if (items.isEmpty()) {
            return false;
        }
        if (currentIndex == -1) {
            // With nothing current, this is position 0 of the play order: track 0 in SEQUENTIAL,
            // order[0] in SHUFFLE.
            currentIndex = playIndex(0);
        } else if (type == AdvanceType.MANUAL || repeatMode != RepeatMode.ONE_TRACK) {
            // An AUTOMATIC move in ONE_TRACK mode skips this branch, so the same track stays
            // current and true is returned to play it again. Example, SEQUENTIAL with 3 tracks and
            // track 2 current: next is 3, equal to the size. AUTOMATIC in OFF then returns false,
            // while MANUAL or ALL_TRACKS wraps to position 0.
            int next = playPosition(currentIndex) + 1;
            if (next == items.size()) {
                if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                    return false;
                }
                next = 0;
            }
            currentIndex = playIndex(next);
        }
        return true;
    }

    /** Moves to the previous track in play order, from the first to the last. */
    public void previous() {
        if (!items.isEmpty()) {
            int position = currentIndex == -1 ? 0 : playPosition(currentIndex);
            // Adding the size before subtracting keeps the value non-negative. For example, 4
            // tracks at position 0 gives (0+3)%4 = 3, the last in play order. With no track
            // current, position 0 is assumed, so the last track becomes current.
            currentIndex = playIndex((position + items.size() - 1) % items.size());
        }
    }

    /** The index of the track played at the position of the play order. */
    private int playIndex(int position) {
        // Valid only for positions 0..size-1, since order is indexed directly.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    private int playPosition(int index) {
        // In SHUFFLE this is a linear search through order. An index not found falls through to
        // return the index itself, as in SEQUENTIAL, where position and index coincide.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            for (int k = 0; k < order.length; k++) {
                if (order[k] == index) {
                    return k;
                }
            }
        }
        return index;
    }

    /**
     * Builds playlists. Screens fill it from their resource arrays as they stand; the managers
     * {@link #expand} the arrays, which reads each feed over HTTP on the calling thread. Another
     * thread may {@link #cancel} an expansion.
     */
    public static class PlaylistExpander {
        /**
         * Applied separately to connecting and to reading, in milliseconds.
         */
        private static final int TIMEOUT_MILLIS = 20000;

        public String id;
        public String title;
        public String author;
        public String description;
        public String image;
        public String genre;
        public String location;
        public String info;
        public String subtitle;
        public String folderPath;
        public boolean rescanFolder;
        public boolean scanFolder;
        public int setSize;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** The class name of the screen that owns the playlist. */
        public String ownerClassName;

        private final List<AudioItem> items = new ArrayList<>();
        private long timestamp;
        /**
         * These flags are volatile because cancel() and the status queries run on threads other
         * than the one running expand.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        /**
         * Published so cancel() on another thread can disconnect the request in flight; null while
         * no feed is being read.
         */
        private volatile HttpURLConnection connection;

        /** A screen's builder; it sets the id and the modes itself. */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Adds the tracks of the four resource arrays as they stand, without expanding them. */
        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            // The files array sets the track count. Shorter titles, descriptions or types arrays
            // give null for the missing entries.
            for (int i = 0; i < files.length; i++) {
                items.add(track(files, titles, descriptions, types, i));
            }
            return this;
        }

        /**
         * Adds the tracks of the four parallel arrays, expanding each expandable one into the
         * tracks it lists. A track that cannot be read stays as it is; nothing is thrown. The
         * expansion time becomes the playlist's timestamp.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            started = true;
            running = true;
            // Taken once, before any feed is read, and copied to the built playlist.
            timestamp = System.currentTimeMillis();
            try {
                // Checked per track: once cancelled, the remaining tracks are not added at all, so
                // the builder keeps only the tracks handled before.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem item = track(files, titles, descriptions, trackTypes, i);
                    List<AudioItem> listed = null;
                    if (item.trackType.isExpandable()) {
                        try {
                            listed = readFeed(item.url);
                        } catch (Exception e) {
                            // A cancel disconnects the connection, which makes the read throw;
                            // that exception is expected and not printed.
                            if (!cancelled) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // A feed with no enclosures gives an empty list, so its track is replaced by
                    // nothing. When the read failed or was cancelled, the unexpanded track is kept
                    // instead.
                    if (listed != null && !cancelled) {
                        items.addAll(listed);
                    } else {
                        items.add(item);
                    }
                }
            } finally {
                running = false;
            }
            return this;
        }

        /** The track at the index of the four parallel arrays; a shorter array gives null there. */
        private static AudioItem track(String[] files, String[] titles, String[] descriptions, String[] types,
                int index) {
            // files must be longer than index; the other arrays may be shorter.
            return new AudioItem(files[index], at(titles, index), at(descriptions, index),
                    AudioItem.TrackType.parse(at(types, index)));
        }

        private static String at(String[] values, int index) {
            return index < values.length ? values[index] : null;
        }

        /** Reads an RSS feed: each item with an enclosure becomes a FILE track. */
        private List<AudioItem> readFeed(String url) throws IOException, XmlPullParserException {
            HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
            // Published before the cancelled check. A cancel that comes after the check still sees
            // this connection and disconnects it, and one that comes before is caught by the
            // check.
            connection = http;
            try {
                if (cancelled) {
                    throw new InterruptedIOException("Cancelled");
                }
                http.setConnectTimeout(TIMEOUT_MILLIS);
                http.setReadTimeout(TIMEOUT_MILLIS);
                // Any status other than 200 is a failure, which expand catches by keeping the
                // feed's own track.
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + http.getResponseCode() + " for " + url);
                }
                XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                // A null encoding lets the parser detect it from the stream.
                parser.setInput(http.getInputStream(), null);
                List<AudioItem> listed = new ArrayList<>();
                AudioItem item = null;
                // getName is null for events other than tags, so the name tests below only ever
                // match START_TAG and END_TAG.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                        event = parser.next()) {
                    String name = parser.getName();
                    // Each item start drops any half-built item and starts a FILE track with no
                    // fields set.
                    if (event == XmlPullParser.START_TAG && "item".equals(name)) {
                        item = new AudioItem(null, null, null, AudioItem.TrackType.FILE);
                    } else if (event == XmlPullParser.START_TAG && item != null) {
                        // Tags outside an item, such as the channel's own title, are ignored
                        // because item is null there.
                        if ("title".equals(name)) {
                            item.title = XmlParserHelper.readText(parser);
                        } else if ("description".equals(name)) {
                            item.description = XmlParserHelper.readText(parser);
                        } else if ("enclosure".equals(name)) {
                            item.url = XmlParserHelper.getAttributeValue(parser, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                        // Items without an enclosure URL are dropped.
                        if (!TextUtils.isEmpty(item.url)) {
                            listed.add(item);
                        }
                        item = null;
                    }
                }
                return listed;
            } finally {
                // Cleared before disconnecting, so a later cancel() finds nothing to disconnect.
                connection = null;
                http.disconnect();
            }
        }

        /** Stops an expansion in progress, from any thread; what was read so far stays. */
        public void cancel() {
            cancelled = true;
            // Read once into a local, because readFeed may clear the field between the null check
            // and the call.
            HttpURLConnection http = connection;
            if (http != null) {
                http.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Whether no expansion has started yet. */
        public boolean isPending() {
            // True until expand runs; fromResources does not change it.
            return !started;
        }

        public boolean isRunning() {
            return running;
        }

        public Playlist build() {
            // Holding Playlist.class while the fields are written pairs with beginSync, so a
            // thread that calls beginSync afterwards sees them all.
            synchronized (Playlist.class) {
                // The constructor copies items, so later expand calls on this builder do not
                // change the playlist built here.
                Playlist playlist = new Playlist(id, title, items);
                playlist.author = author;
                playlist.description = description;
                playlist.image = image;
                playlist.genre = genre;
                playlist.location = location;
                playlist.info = info;
                playlist.subtitle = subtitle;
                playlist.folderPath = folderPath;
                playlist.rescanFolder = rescanFolder;
                playlist.scanFolder = scanFolder;
                playlist.setSize = setSize;
                playlist.shuffleMode = shuffleMode;
                playlist.repeatMode = repeatMode;
                // Zero for a playlist built only from resources, since only expand sets the
                // timestamp.
                playlist.timestamp = timestamp;
                return playlist;
            }
        }
    }

    /**
     * A playlist's JSON file in the app's private files. The managers load or save one file per
     * instance on their worker thread, and may set {@link #state} to CANCELLED from the main thread
     * meanwhile.
     */
    public static class PlaylistFile {
        public enum FileState { PENDING, LOADING, SAVING, CANCELLED }

        /**
         * Volatile, so a CANCELLED set from the main thread is seen by the read loop in load and
         * by the check in save.
         */
        public volatile FileState state = FileState.PENDING;
        /** The loaded playlist's expansion time (epoch milliseconds). */
        public long timestamp;

        private final Playlist playlist;
        /**
         * Set only by a load that was not cancelled; getPlaylist reads it.
         */
        private JSONObject json;
        /**
         * finished and failed are written together by end, whether the operation succeeded, threw
         * or was cancelled.
         */
        private volatile boolean finished;
        private volatile boolean failed;

        /** A file to load. */
        public PlaylistFile() {
            this(null);
        }

        /** A file to save the playlist in. */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its timestamp; {@link #getPlaylist} then gives the playlist. A
         * cancelled load returns early.
         *
         * @throws java.io.FileNotFoundException when there is no such file.
         * @throws IOException when the file cannot be read or is no playlist.
         */
        public void load(Context context, String fileName) throws IOException {
            begin(FileState.LOADING);
            boolean done = false;
            // A missing file makes openFileInput throw FileNotFoundException. It passes through to
            // the caller after end marks the file failed.
            try (InputStream in = context.openFileInput(fileName)) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The cancel check comes before each read, so a cancel stops reading between 8 KB
                // chunks.
                for (int count; !isCancelled() && (count = in.read(buffer)) != -1; ) {
                    text.write(buffer, 0, count);
                }
                // After a cancel, the partial text is not parsed and json stays unset. done still
                // becomes true, so the load does not count as failed, and a later getPlaylist ends
                // in IOException.
                if (!isCancelled()) {
                    json = new JSONObject(text.toString("UTF-8"));
                    // getLong throws when timestamp is missing or not a number, which the catch
                    // below turns into an IOException.
                    timestamp = json.getLong("timestamp");
                }
                done = true;
            } catch (JSONException e) {
                throw new IOException("Not a playlist file: " + fileName, e);
            } finally {
                // Runs on success, on cancel and on every exception. done is true only if no
                // exception was thrown; a cancelled load also counts.
                end(done);
            }
        }

        /** The playlist that {@link #load} read. */
        public Playlist getPlaylist(Context context) throws IOException {
            try {
                // Locking Playlist.class, as build does, lets a later beginSync on another thread
                // see the playlist built here.
                synchronized (Playlist.class) {
                    JSONArray array = json.getJSONArray("items");
                    List<AudioItem> items = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        // valueOf throws IllegalArgumentException for an unknown type name. Like a
                        // missing key, that ends as an IOException.
                        AudioItem item = new AudioItem(string(object, "url"), string(object, "title"),
                                string(object, "description"), AudioItem.TrackType.valueOf(object.getString("type")));
                        item.artist = string(object, "artist");
                        item.album = string(object, "album");
                        item.year = string(object, "year");
                        items.add(item);
                    }
                    // A new Playlist has no current track and a fresh random order, since neither
                    // is stored.
                    Playlist loaded = new Playlist(string(json, "id"), string(json, "title"), items);
                    loaded.timestamp = timestamp;
                    loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                    loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                    loaded.author = string(json, "author");
                    loaded.description = string(json, "description");
                    loaded.image = string(json, "image");
                    loaded.genre = string(json, "genre");
                    loaded.location = string(json, "location");
                    loaded.info = string(json, "info");
                    loaded.subtitle = string(json, "subtitle");
                    loaded.folderPath = string(json, "folderPath");
                    // optBoolean and optInt default to false and 0, so files without these keys
                    // still load.
                    loaded.rescanFolder = json.optBoolean("rescanFolder");
                    loaded.scanFolder = json.optBoolean("scanFolder");
                    loaded.setSize = json.optInt("setSize");
                    return loaded;
                }
            } catch (JSONException | RuntimeException e) {
                // RuntimeException also covers json being null, as after a cancelled load or when
                // load was never called.
                throw new IOException("Not a playlist", e);
            }
        }

        /**
         * Writes the playlist, with the time of its last expansion, so that a file saved again
         * later still ages from that expansion.
         */
        public void save(Context context, String fileName) throws IOException {
            begin(FileState.SAVING);
            boolean done = false;
            try {
                JSONArray array = new JSONArray();
                // Needs the PlaylistFile(Playlist) constructor. With the no-argument one, playlist
                // is null and the resulting exception is reported as an IOException.
                for (AudioItem item : playlist.items) {
                    // In org.json, put with a null value removes the key. Null fields are
                    // therefore left out of the file, and string() reads them back as null.
                    array.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year)
                            .put("type", item.trackType.name()));
                }
                // Only the fields written here are saved; the current index, play order and
                // playback state are not.
                JSONObject object = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("timestamp", playlist.timestamp)
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("author", playlist.author).put("description", playlist.description)
                        .put("image", playlist.image).put("genre", playlist.genre)
                        .put("location", playlist.location).put("info", playlist.info)
                        .put("subtitle", playlist.subtitle).put("folderPath", playlist.folderPath)
                        .put("rescanFolder", playlist.rescanFolder).put("scanFolder", playlist.scanFolder)
                        .put("setSize", playlist.setSize).put("items", array);
                // Checked after the JSON is built but before the file is opened, so a cancel here
                // leaves any existing file untouched. InterruptedIOException is not caught below,
                // so it reaches the caller and end marks the save failed.
                if (isCancelled()) {
                    throw new InterruptedIOException("Cancelled");
                }
                // MODE_PRIVATE replaces the whole file with the new text.
                try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    out.write(object.toString().getBytes("UTF-8"));
                }
                done = true;
            } catch (JSONException | RuntimeException e) {
                throw new IOException("Cannot save the playlist as " + fileName, e);
            } finally {
                end(done);
            }
        }

        private static String string(JSONObject object, String key) {
            // isNull is true for a missing key or an explicit JSON null, and both read as null.
            // Any other value comes back as a string.
            return object.isNull(key) ? null : object.optString(key);
        }

        private void begin(FileState running) {
            // A cancel made before load or save started is kept, so the operation sees it at once.
            if (state != FileState.CANCELLED) {
                state = running;
            }
        }

        private void end(boolean done) {
            failed = !done;
            finished = true;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /** Whether the last load or save ended with an error. */
        public boolean isFailed() {
            return failed;
        }

        public boolean isPending() {
            return state == FileState.PENDING;
        }

        public boolean isRunning() {
            // Once end has run this stays false, even though state still reads LOADING or SAVING.
            return !finished && (state == FileState.LOADING || state == FileState.SAVING);
        }
    }
}
