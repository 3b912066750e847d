/*
 * Handles loaded track details for the AudioItem given at construction, rebuilding the Audio19744
 * track-info fields and showing dialog 2; title and description always come from the item, the
 * rest from the details.
 */
package com.mivorio.dev27966.app206587;

final class Audio19744_TrackInfoListener implements TrackInfoListener {
	final Audio19744 audio;

	final AudioItem audioItem;

	Audio19744_TrackInfoListener(Audio19744 audio, AudioItem audioItem) {
		this.audio = audio;
		this.audioItem = audioItem;
	}


	@Override
	public final void onTrackInfoLoaded(TrackInfo trackDetails) {
		// Dialog 3 is removed before the track fields are rebuilt and dialog 2 is shown.
		audio.removeDialog(3);
		audio.resetTrackInfo();
		audio.trackInfoTitle = audioItem.title;
		// Null details give the same empty artist, album and year as the fallback runnable.
		if (trackDetails != null) {
			audio.trackInfoArtist = trackDetails.artist;
			audio.trackInfoAlbum = trackDetails.album;
			audio.trackInfoYear = trackDetails.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The shoutcast field is always cleared on this path.
		audio.trackInfoShoutcast = "";

		audio.trackInfoDescription = audioItem.description;
		audio.applyTrackInfo();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
