/*
 * Runnable for the Audio19742 activity. It removes the loading dialog, resets the owner's
 * track-info fields and calls prepareTrackInfoDialog. It then sets the title and description from
 * the item with the other fields blank, applies them, marks the info as showing and opens dialog
 * 2.
 */
package com.mivorio.dev27966.app206587;

/**
 * Fallback that shows the track info dialog with only the item's title and description filled in.
 */
final class Audio19742_TrackInfoFallback implements Runnable {
	final Audio19742 owner;
	final AudioItem item;

	Audio19742_TrackInfoFallback(Audio19742 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);	// loading dialog
		owner.resetTrackInfo();
		// Runs before the fields below are set, unlike the listener path.
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = ""; //$NON-NLS-1$;
		owner.trackInfoAlbum  = "";	//$NON-NLS-1$;
		owner.trackInfoYear   = ""; //$NON-NLS-1$;
		owner.trackInfoShoutcast = ""; //$NON-NLS-1$;
		owner.trackInfoDescription = item.description;
		owner.applyTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);	// track info dialog
	}
}
