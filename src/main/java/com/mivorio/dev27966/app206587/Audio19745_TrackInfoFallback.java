/*
 * Runnable that fills the Audio19745 track-info fields from the AudioItem alone and shows dialog
 * 2, for when no track details could be obtained.
 */
package com.mivorio.dev27966.app206587;

/**
 * Fallback when no details are available. It fills only the title and description and clears the
 * rest before showing dialog 2.
 */
final class Audio19745_TrackInfoFallback implements Runnable {

	
	Audio19745_TrackInfoFallback(Audio19745 audio,AudioItem audioItem) {		
		this.audio = audio;
		this.item = audioItem;
	}

	private final Audio19745 audio;
	final AudioItem item;

	@Override
	public final void run() {
	    audio.removeDialog(3);
	    audio.resetTrackInfo();
		// Here prepareTrackInfoDialog runs right after the reset, before any field is set, while
		// the listener calls it just before showDialog(2).
		audio.prepareTrackInfoDialog();
	    audio.trackInfoTitle = item.title;
	    audio.trackInfoArtist = "";
	    audio.trackInfoAlbum = "";
	    audio.trackInfoYear = "";
	    audio.trackInfoShoutcast = "";
	    audio.trackInfoDescription = item.description;
	    audio.applyTrackInfo();
	    audio.showingTrackInfo = true;
	    audio.showDialog(2);
	}

}
