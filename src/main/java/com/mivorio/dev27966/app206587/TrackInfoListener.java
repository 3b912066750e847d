/*
 * Callback with one method, through which a finished read hands over a track's tags.
 */
package com.mivorio.dev27966.app206587;

/** Told the tags of a track once a task has read them. */
public interface TrackInfoListener {
    void onTrackInfoLoaded(TrackInfo info);
}
