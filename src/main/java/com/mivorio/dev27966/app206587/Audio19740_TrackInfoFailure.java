/*
 * Runnable for the Audio19740 activity that removes dialog 3 and shows unable_to_get_track_info as
 * a long toast. The activity also serves as the toast's context, and no item is involved.
 */
package com.mivorio.dev27966.app206587;

import android.widget.Toast;

final class Audio19740_TrackInfoFailure
    implements Runnable
{

    Audio19740_TrackInfoFailure(Audio19740 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        // Reports failure with a toast instead of opening the track dialog.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio19740 audio;
}
