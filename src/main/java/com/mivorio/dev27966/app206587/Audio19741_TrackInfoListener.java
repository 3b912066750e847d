/*
 * Callback for a tag fetch for one item on behalf of Audio19741. The item supplies the title and
 * description, the TrackInfo supplies artist, album and year when it is present, and the stream
 * field is always blank. prepareTrackInfoDialog runs after applyTrackInfo and before
 * showDialog(2).
 */
package com.mivorio.dev27966.app206587;

/**
 * Fills the track-info fields from the item and its tag info, then replaces dialog 3 with dialog
 * 2.
 */
final class Audio19741_TrackInfoListener implements TrackInfoListener {
    final Audio19741 audio;
    final AudioItem item;

    Audio19741_TrackInfoListener(Audio19741 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        audio.removeDialog(3);
        // Cleared first so that fields from an earlier track do not remain.
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            // Without tag info, these fields become empty strings rather than null.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Called only after every field has been set.
        audio.applyTrackInfo();
        // Set before showDialog(2), so the flag already holds while the dialog is being prepared.
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
