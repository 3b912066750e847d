/*
 * Callback for one stream-info load on an Audio19745 screen, bound at construction to that screen
 * and to the AudioItem the info was requested for.
 */
package com.mivorio.dev27966.app206587;

/**
 * Forwards fetched track info to the screen and keeps the HTML for statuses -3 and -1 in
 * lastBadHtml.
 */
final class Audio19745_StreamInfoListener implements Downloader.LoadListener {

	
	Audio19745_StreamInfoListener(Audio19745 audio,AudioItem audioItem) {
		this.audio = audio;
		this.item = audioItem;
	}

	private final Audio19745 audio;
	private final AudioItem item;

	@Override
	public final void onLoaded(ShoutcastInfo trackInfo) {
	    // The item shown is the one captured at construction, not one taken from the result.
	    audio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onStatusChanged(String html, int status) {
	    switch (status) {
			case -3:
			case -1:
				audio.lastBadHtml = html;
				break;

			default:
				break;
	    }
	}

}
