/*
 * Shows Audio19740's dialog 2 for one item without any fetched data. Before the fields are filled,
 * it removes dialog 3, resets the fields and calls prepareTrackInfoDialog. After filling, it calls
 * applyTrackInfo and sets showingTrackInfo, and only then opens dialog 2.
 */
package com.mivorio.dev27966.app206587;

/**
 * Fallback that opens dialog 2 with only this item's title and description. Every other field is
 * empty.
 */
final class Audio19740_TrackInfoFallback
    implements Runnable
{

    Audio19740_TrackInfoFallback(Audio19740 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        // Called here before the fields are filled, whereas the listener path calls it after
        // applyTrackInfo.
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Fields must be filled before applyTrackInfo runs, or the dialog shows stale values.
        audio.applyTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio19740 audio;
    final AudioItem item;
}
