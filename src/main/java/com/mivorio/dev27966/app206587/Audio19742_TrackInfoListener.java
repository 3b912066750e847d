/*
 * Receives tag info loaded for one item and shows it in the owning Audio19742 activity. The steps
 * run in a fixed order: remove the loading dialog, reset, fill the title, tag fields, blank stream
 * field and description, apply, set showingTrackInfo, call prepareTrackInfoDialog, and then show
 * dialog 2. A null TrackInfo still ends in dialog 2.
 */
package com.mivorio.dev27966.app206587;

final class Audio19742_TrackInfoListener implements TrackInfoListener {
	final Audio19742 owner;
	final AudioItem item;

	Audio19742_TrackInfoListener(Audio19742 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo track) {
		// The loading dialog is removed before the fields are reset and filled.
		owner.removeDialog(3);	// loading dialog
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null track leaves artist, album and year blank. The Shoutcast field is always cleared.
		if (track != null) {
			owner.trackInfoArtist = track.artist;
			owner.trackInfoAlbum  = track.album;
			owner.trackInfoYear   = track.year;
		}
		else {
			owner.trackInfoArtist = ""; //$NON-NLS-1$;
			owner.trackInfoAlbum  = "";	//$NON-NLS-1$;
			owner.trackInfoYear   = ""; //$NON-NLS-1$;
		}
		owner.trackInfoShoutcast = ""; //$NON-NLS-1$
		owner.trackInfoDescription = item.description;
		// Views are refreshed and the dialog prepared before dialog 2 is shown.
		owner.applyTrackInfo();
		owner.showingTrackInfo = true;		    	    			    		
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);	// track info dialog
	}
}
