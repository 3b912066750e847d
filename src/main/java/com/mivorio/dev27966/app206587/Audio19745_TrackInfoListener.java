/*
 * Receives loaded track details for the AudioItem bound at construction and turns them into the
 * Audio19745 track-info fields shown in dialog 2.
 */
package com.mivorio.dev27966.app206587;

final class Audio19745_TrackInfoListener implements TrackInfoListener {

	
	Audio19745_TrackInfoListener(Audio19745 audio,AudioItem audioItem) {
		this.audio = audio;
		this.item = audioItem;
	}

	private final Audio19745 audio;
	final AudioItem item;
	
	/**
	 * resetTrackInfo must run before the fields are filled, or it would wipe them. Null details
	 * leave artist, album and year empty. Dialog 3 is removed before dialog 2 is shown.
	 */
	@Override
	public final void onTrackInfoLoaded(TrackInfo details) {
	    audio.removeDialog(3);
	    audio.resetTrackInfo();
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
	    // The shoutcast field is always cleared on this path, whatever the details hold.
	    audio.trackInfoShoutcast = "";
	    audio.trackInfoDescription = item.description;
	    audio.applyTrackInfo();
	    audio.showingTrackInfo = true;
		// prepareTrackInfoDialog runs after the fields are applied and the flag is raised, just
		// before dialog 2 is shown.
		audio.prepareTrackInfoDialog();
	    audio.showDialog(2);			
	}

}
