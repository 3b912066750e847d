/*
 * Needs only the Audio19741 activity, which is also the toast's context. Running it leaves the
 * activity's track-info fields and showingTrackInfo unchanged.
 */
package com.mivorio.dev27966.app206587;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that track info could not be obtained.
 */
final class Audio19741_TrackInfoFailure implements Runnable {
    final Audio19741 audio;

    Audio19741_TrackInfoFailure(Audio19741 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio,R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
