/*
 * Items are keyed by URL. Each setter changes one field of that URL's item, except setItemState,
 * which sets the position and the status together. The Listener hears status changes. generatePath
 * and getUrl map between URLs and file paths in the cache directory.
 */
package com.mivorio.dev27966.app206587;

/** A map from audio URLs to their cache items and local files. */
public interface CacheLoader {
    /** Told of each change of an item's status. */
    interface Listener {
        void onStatusChanged(String url, CacheItem.Status status);
    }

    CacheItem getItem(String url);

    /** The directory that holds the downloaded files. */
    String getCachePath();

    void setListener(Listener listener);

    void setItemProgress(String url, int progress);

    /**
     * Sets the saved position and the status in one call.
     */
    void setItemState(String url, int progress, CacheItem.Status status);

    void setItemStatus(String url, CacheItem.Status status);

    void setFilePath(String url, String path);

    void setDownloaded(String url, boolean downloaded);

    boolean contains(String url);

    /** A file path is recorded for the URL (the file itself may be gone). */
    boolean hasFile(String url);

    CacheItem.Status getStatus(String url);

    String getFilePath(String url);

    /** The URL whose file is at the path, "" when none. */
    String getUrl(String path);

    /** A new path inside {@link #getCachePath()} for the URL's file. */
    String generatePath(String url);
}
