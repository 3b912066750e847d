/*
 * Names the playback mode; STREAM is the only one.
 */
package com.mivorio.dev27966.app206587;

/** How the audio service plays a track: streamed from its URL. */
public enum PlayerType {
    STREAM
}
