/*
 * Runnable that shows dialog 2 for the stored AudioItem when no track details are available: it
 * drops dialog 3, resets and prepares the track-info state, sets only title and description,
 * applies the fields, raises showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev27966.app206587;

final class Audio19744_TrackInfoFallback implements Runnable {
	final Audio19744 audio;

	final AudioItem audioItem;

	Audio19744_TrackInfoFallback(Audio19744 audio, AudioItem audioItem) {
		this.audio = audio;
		this.audioItem = audioItem;
	}


	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.resetTrackInfo();
		// The fetch is ended right after the reset, before the title and description are set. The
		// filled fields reach the dialog through applyTrackInfo.
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = audioItem.title;
		// Without details, artist, album and year are always empty strings.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = audioItem.description;
		audio.applyTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
