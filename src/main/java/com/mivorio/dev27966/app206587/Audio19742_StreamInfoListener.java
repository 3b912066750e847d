/*
 * Holds the Audio19742 activity as owner, plus one item. onLoaded passes that item and the
 * downloaded info to owner.showTrackInfo. onStatusChanged writes the error text into
 * owner.lastBadHtml and overwrites any earlier value.
 */
package com.mivorio.dev27966.app206587;

/**
 * Listener for a Shoutcast info download. A success shows the track info; a failure only records
 * error text for ids -3 and -1.
 */
final class Audio19742_StreamInfoListener implements Downloader.LoadListener {
	final Audio19742 owner;
	final AudioItem item;

	Audio19742_StreamInfoListener(Audio19742 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(ShoutcastInfo info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onStatusChanged(String error, int id) {
		switch (id) {
			case -3:
			case -1:
				// Keep the error text
				owner.lastBadHtml = error;
				break;
			default:
				break;
		}
	}
}
