/*
 * Immutable snapshot of a stream server's status, built only inside this package and read through
 * public final fields and getSongTitle. One shared instance with every number 0 and an empty title
 * marks a missing status, so callers test for it by identity rather than by field values.
 */
package com.mivorio.dev27966.app206587;

/** The status of a live stream's server: online flag, listener counts, bitrate and current song. */
public final class ShoutcastInfo {
    /**
     * Because online is 0 here, the empty status also reads as offline to a caller that only
     * checks that field.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    /** Not 0 when the stream is online. */
    public final int online;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int bitrate;
    private final String songTitle;

    ShoutcastInfo(int online, int currentListeners, int uniqueListeners, int peakListeners,
            int maxListeners, int bitrate, String songTitle) {
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one instance that stands for "no status": compare with ==. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The song playing now, "" when unknown. */
    public String getSongTitle() {
        return songTitle;
    }
}
