package com.mivorio.dev27966.app206587;

import android.widget.Toast;

final class Audio19746$19 implements Runnable
{
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Closes dialog 3 and shows a toast. The value 1 equals Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    Audio19746$19(Audio19746 audio19746)
    {
        owner = audio19746;
    }

    final Audio19746 owner;
}
