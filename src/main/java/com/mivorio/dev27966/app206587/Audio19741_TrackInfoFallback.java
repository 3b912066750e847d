/*
 * Runnable for Audio19741 that opens dialog 2 without fetched data. Dialog 3 is removed, the
 * fields are reset and prepareTrackInfoDialog is called before the fields are filled.
 * applyTrackInfo then runs, showingTrackInfo is set, and only after that is dialog 2 shown.
 */
package com.mivorio.dev27966.app206587;

/**
 * Shows dialog 2 using just the item's title and description. The artist, album, year and stream
 * fields are blank.
 */
final class Audio19741_TrackInfoFallback implements Runnable {
    final Audio19741 audio;
    final AudioItem item;

    Audio19741_TrackInfoFallback(Audio19741 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = this.item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;
        audio.applyTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
