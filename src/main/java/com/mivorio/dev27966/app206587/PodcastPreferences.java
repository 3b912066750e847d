/*
 * Static holder for playback settings that can't be instantiated; the context argument is unused,
 * so every caller gets STREAM whatever context it passes.
 */
package com.mivorio.dev27966.app206587;

import android.content.Context;

/** The user's playback settings. */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The player type to use: the app streams every track, so STREAM. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
