package com.mivorio.dev27966.app206587;

import android.widget.Toast;

final class Audio19739$19
    implements Runnable
{

    Audio19739$19(Audio19739 audio19739)
    {
        audio = audio19739;
    }

    @Override
    public final void run()
    {
        // Reports failure with a toast instead of opening the track dialog.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio19739 audio;
}
