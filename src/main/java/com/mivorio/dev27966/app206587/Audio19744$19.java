package com.mivorio.dev27966.app206587;

import android.widget.Toast;

final class Audio19744$19 implements Runnable {
	final Audio19744 audio;


	Audio19744$19(Audio19744 audio) {
		this.audio = audio;
	}


	@Override
	public final void run() {
		audio.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1)
		.show();
	}
}
