/*
 * Holds per-URL download state for the audio cache, kept in insertion order. Every setter works
 * through touch under the map's lock, and only setItemStatus calls the listener, after the lock is
 * released. generatePath picks a file name in the static cache directory and uses getUrl to pass
 * over names another URL holds. toJson and fromJson carry the whole state, both to the index file
 * and inside parcels.
 */
package com.mivorio.dev27966.app206587;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache in memory: URL to {@link CacheItem}. A setter on an unknown URL adds its item;
 * readers of an unknown URL get defaults and add nothing. Each status change goes to the listener.
 * Safe to use from several threads. It is stored as JSON, and travels to the saver and from the
 * loader as a parcel that holds the same JSON.
 */
public class AudioCacheMap implements CacheLoader, Parcelable {
    /** A placeholder for "no map"; the service replaces it with a fresh map. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /** The directory for downloaded files, set by the service from its Context. */
    private static String cacheDirectory = "";

    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private Listener listener;

    public AudioCacheMap() {
    }

    /**
     * Static, so every map, including ones rebuilt from JSON or a parcel, uses the same directory;
     * it is never part of the JSON.
     */
    static void setCacheDirectory(File directory) {
        cacheDirectory = directory.getPath();
    }

    /** The item for the URL, added if it is not there yet. */
    private CacheItem touch(String url) {
        // touch has no lock of its own; callers hold the map's lock, except fromJson, whose map is
        // not yet visible elsewhere.
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    @Override
    public synchronized CacheItem getItem(String url) {
        // An unknown URL gets CacheItem.empty() and is not added, so contains stays false for it.
        CacheItem item = items.get(url);
        return (item != null) ? item : CacheItem.empty();
    }

    @Override
    public String getCachePath() {
        return cacheDirectory;
    }

    @Override
    public synchronized void setListener(Listener l) {
        listener = l;
    }

    @Override
    public synchronized void setItemProgress(String url, int progress) {
        touch(url).progress = progress;
    }

    @Override
    public void setItemState(String url, int progress, CacheItem.Status status) {
        // Two separate lock holds: another thread can see the new progress with the old status in
        // between, and only the status step can notify.
        setItemProgress(url, progress);
        setItemStatus(url, status);
    }

    @Override
    public void setItemStatus(String url, CacheItem.Status status) {
        Listener l;
        synchronized (this) {
            CacheItem item = touch(url);
            // An unchanged status returns without notifying, so setting the same status twice
            // calls the listener once.
            if (item.status == status) {
                return;
            }
            item.status = status;
            l = listener;
        }
        // Told outside the lock, so the listener may call back into the map.
        if (l != null) {
            l.onStatusChanged(url, status);
        }
    }

    @Override
    public synchronized void setFilePath(String url, String path) {
        touch(url).filePath = (path != null) ? path : "";
    }

    @Override
    public synchronized void setDownloaded(String url, boolean downloaded) {
        touch(url).downloaded = downloaded;
    }

    @Override
    public synchronized boolean contains(String url) {
        return items.containsKey(url);
    }

    @Override
    public synchronized boolean hasFile(String url) {
        return getFilePath(url).length() > 0;
    }

    @Override
    public synchronized CacheItem.Status getStatus(String url) {
        return getItem(url).status;
    }

    @Override
    public synchronized String getFilePath(String url) {
        return getItem(url).filePath;
    }

    @Override
    public synchronized String getUrl(String path) {
        // Linear scan; the first item in insertion order whose filePath equals path wins, and no
        // match gives an empty string.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (entry.getValue().filePath.equals(path)) {
                return entry.getKey();
            }
        }
        return "";
    }

    /** A name made from the URL's hash and its extension; a name another URL holds gets a number. */
    @Override
    public synchronized String generatePath(String url) {
        // Example: a URL whose path ends in /a/song.mp3?x=1 loses the query and gets extension
        // .mp3; one ending in /live, whose only dot lies in the host before the last slash, gets
        // none.
        String name = url.replaceFirst("[?#].*", "");
        int dot = name.lastIndexOf('.');
        String extension = (dot > name.lastIndexOf('/')) ? name.substring(dot).replaceAll("[^.\\w]", "") : "";
        // Always eight hex digits; a negative hashCode prints in two's complement, so -1 gives
        // ffffffff.
        String base = String.format("%08x", url.hashCode());
        String path = new File(cacheDirectory, base + extension).getPath();
        // While the path belongs to a different URL, suffixes -1, -2 and so on are tried, e.g.
        // 0000abcd.mp3 then 0000abcd-1.mp3; a path this same URL holds is reused.
        for (int n = 1; getUrl(path).length() > 0 && !getUrl(path).equals(url); n++) {
            path = new File(cacheDirectory, base + "-" + n + extension).getPath();
        }
        return path;
    }

    /** The items as JSON, for the cache index file. */
    synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject().put("url", entry.getKey()).put("status", item.status.name())
                    .put("downloaded", item.downloaded).put("filePath", item.filePath).put("progress", item.progress));
        }
        return array.toString();
    }

    /** The map that {@link #toJson()} wrote. */
    static AudioCacheMap fromJson(String json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            // Going through touch means a URL repeated in the array keeps one item, whose fields
            // the later entry overwrites.
            CacheItem item = map.touch(o.getString("url"));
            // A missing key throws JSONException, and an unknown status name throws
            // IllegalArgumentException from valueOf.
            item.status = CacheItem.Status.valueOf(o.getString("status"));
            item.downloaded = o.getBoolean("downloaded");
            item.filePath = o.getString("filePath");
            item.progress = o.getInt("progress");
        }
        // The new map has no listener; status changes are reported only after setListener is
        // called.
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        try {
            out.writeString(toJson());
        } catch (JSONException e) {
            throw new BadParcelableException(e);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                // Reads back the single JSON string writeToParcel wrote; the listener is not
                // carried across.
                return fromJson(in.readString());
            } catch (JSONException e) {
                throw new BadParcelableException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
