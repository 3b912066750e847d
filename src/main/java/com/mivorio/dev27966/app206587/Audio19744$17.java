package com.mivorio.dev27966.app206587;

final class Audio19744$17 implements PlaylistReadyListener {
	final Audio19744 audio;

	final AudioItem audioItem;

	Audio19744$17(Audio19744 audio, AudioItem audioItem) {
		this.audio = audio;
		this.audioItem = audioItem;
	}


	@Override
	public final void onReady(TrackDetails trackDetails) {
		// Dialog 3 is removed before the track fields are rebuilt and dialog 2 is shown.
		audio.removeDialog(3);
		Audio19744.resetTrackInfo(audio);
		audio.trackInfoTitle = audioItem.title;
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
		Audio19744.refreshTrackInfoFields(audio);
		audio.showingTrackInfo = true;
		Audio19744.updateTrackInfoViews(audio);
		audio.showDialog(2);
	}
}
