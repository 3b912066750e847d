/*
 * Runnable for a failed track-info lookup: it removes dialog 3 from the Audio19744 screen, then
 * shows the unable_to_get_track_info text as a long toast.
 */
package com.mivorio.dev27966.app206587;

import android.widget.Toast;

final class Audio19744_TrackInfoFailure implements Runnable {
	final Audio19744 audio;


	Audio19744_TrackInfoFailure(Audio19744 audio) {
		this.audio = audio;
	}


	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
		.show();
	}
}
