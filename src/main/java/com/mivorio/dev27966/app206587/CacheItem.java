/*
 * A holder with public fields that a CacheLoader fills and changes; empty() gives status NONE, no
 * file (""), not downloaded and progress 0.
 */
package com.mivorio.dev27966.app206587;

/** One URL's entry in the audio cache: its status, its local file and whether that file is downloaded. */
public class CacheItem {
    /** What is happening to the item; the names travel in broadcasts and in the cache index file. */
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public Status status = Status.NONE;
    /** The file at {@link #filePath} holds the whole download. */
    public boolean downloaded;
    /** The local file for the URL, "" when none is recorded. */
    public String filePath = "";
    /** The saved playback position. */
    public int progress;

    /** A fresh item that is in no cache. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
