/*
 * Turns loaded track details for the bound AudioItem into the Audio19746 track-info fields and
 * shows them in dialog 2.
 */
package com.mivorio.dev27966.app206587;

final class Audio19746_TrackInfoListener implements TrackInfoListener
{
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        // Dialog 3 is dismissed before dialog 2 is shown with the result.
        owner.removeDialog(3);
        // Fields are assigned only after resetTrackInfo, and applyTrackInfo runs only once all six
        // are set.
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // With null details, artist, album and year become empty strings rather than null.
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.applyTrackInfo();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

    Audio19746_TrackInfoListener(Audio19746 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    final Audio19746 owner;
    final AudioItem item;
}
