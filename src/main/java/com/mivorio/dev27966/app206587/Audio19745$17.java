package com.mivorio.dev27966.app206587;

final class Audio19745$17 implements PlaylistReadyListener {

	
	Audio19745$17(Audio19745 audio,AudioItem audioItem) {
		this.audio = audio;
		this.item = audioItem;
	}

	private final Audio19745 audio;
	final AudioItem item;
	
	/**
	 * clearTrackInfo must run before the fields are filled, or it would wipe them. Null details
	 * leave artist, album and year empty. Dialog 3 is removed before dialog 2 is shown.
	 */
	@Override
	public final void onDetailsReady(TrackDetails details) {
	    audio.removeDialog(3);
	    audio.clearTrackInfo();
	    audio.trackInfoTitle = item.title;
	    if (details != null) {
	        audio.trackInfoArtist = details.artist;
	        audio.trackInfoAlbum = details.album;
	        audio.trackInfoYear = details.year;
	    } else {
	        audio.trackInfoArtist = "";
	        audio.trackInfoAlbum = "";
	        audio.trackInfoYear = "";
	    }
	    audio.trackInfoShoutcast = "";
	    audio.trackInfoDescription = item.description;
	    audio.updateTrackInfoLabels();
	    audio.showingTrackInfo = true;
		audio.hideTrackInfoLoading();
	    audio.showDialog(2);			
	}

}
