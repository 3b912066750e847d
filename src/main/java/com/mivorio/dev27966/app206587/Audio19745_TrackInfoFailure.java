/*
 * Runnable for a failed track-info lookup on an Audio19745 screen; the screen also serves as the
 * Context the toast is made with.
 */
package com.mivorio.dev27966.app206587;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast in place of track info.
 */
final class Audio19745_TrackInfoFailure implements Runnable {

	
	Audio19745_TrackInfoFailure(Audio19745 audio) {
		this.audio = audio;
	}

	private final Audio19745 audio;

	@Override
	public final void run() {
	    audio.removeDialog(3);
		Toast.makeText(audio,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
	}

}
