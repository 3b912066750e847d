/*
 * Runnable run when the track-info lookup fails on an Audio19746 screen; the owner is also the
 * Context the long toast is built with.
 */
package com.mivorio.dev27966.app206587;

import android.widget.Toast;

final class Audio19746_TrackInfoFailure implements Runnable
{
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Closes dialog 3 and shows a toast.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio19746_TrackInfoFailure(Audio19746 owner)
    {
        this.owner = owner;
    }

    final Audio19746 owner;
}
