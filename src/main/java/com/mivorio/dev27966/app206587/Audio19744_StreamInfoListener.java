/*
 * Receives the outcome of a stream-info load for the one AudioItem fixed at construction: a
 * finished load passes the ShoutcastInfo and that item to audio.showTrackInfo, and a status change
 * can store the response HTML in audio.lastBadHtml.
 */
package com.mivorio.dev27966.app206587;

/**
 * Passes track info straight to Audio19744.showTrackInfo and keeps the error HTML for some failure
 * causes.
 */
final class Audio19744_StreamInfoListener implements Downloader.LoadListener {
	final Audio19744 audio;

	final AudioItem audioItem;

	Audio19744_StreamInfoListener(Audio19744 audio, AudioItem audioItem) {
		this.audio = audio;
		this.audioItem = audioItem;
	}


	@Override
	public final void onLoaded(ShoutcastInfo trackInfo) {
		audio.showTrackInfo(audioItem, trackInfo);
	}


	@Override
	public final void onStatusChanged(String htmlFromError, int cause) {
		switch (cause) {
		// Only causes -3 and -1 store the HTML in lastBadHtml; every other cause is ignored.
		case -3:
		case -1:
			audio.lastBadHtml = htmlFromError;
		default:
			break;
		}
	}
}
