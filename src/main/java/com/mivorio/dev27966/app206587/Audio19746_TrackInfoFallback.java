/*
 * Runnable for the case with no track details: the Audio19746 screen loses dialog 3, its
 * track-info state is reset and prepared, the item supplies title and description, and the fields
 * are applied before dialog 2 appears.
 */
package com.mivorio.dev27966.app206587;

/**
 * Shows dialog 2 with only the item's title and description. All other track fields are empty.
 */
final class Audio19746_TrackInfoFallback implements Runnable
{
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.applyTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio19746_TrackInfoFallback(Audio19746 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    final Audio19746 owner;
    final AudioItem item;
}
