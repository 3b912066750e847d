package com.mivorio.dev27966.app206587;

import android.widget.Toast;

final class Audio19740$19
    implements Runnable
{

    Audio19740$19(Audio19740 audio19740)
    {
        audio = audio19740;
    }

    @Override
    public final void run()
    {
        // Reports failure with a toast instead of opening the track dialog.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio19740 audio;
}
