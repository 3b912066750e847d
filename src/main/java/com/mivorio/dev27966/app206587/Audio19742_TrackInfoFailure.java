/*
 * Needs only the owning Audio19742 activity, which is also the toast's context. Running it leaves
 * the owner's track-info fields and showingTrackInfo as they were.
 */
package com.mivorio.dev27966.app206587;

import android.widget.Toast;

/**
 * Removes the loading dialog and shows a toast when track info cannot be fetched.
 */
final class Audio19742_TrackInfoFailure implements Runnable {
	final Audio19742 owner;

	Audio19742_TrackInfoFailure(Audio19742 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);	// loading dialog
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
