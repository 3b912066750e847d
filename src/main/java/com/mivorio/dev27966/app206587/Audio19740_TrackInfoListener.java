/*
 * Callback for a tag fetch for one item on behalf of the Audio19740 activity. It writes the item's
 * title and description and the TrackInfo's artist, album and year into the activity's fields, and
 * it clears the stream field. applyTrackInfo runs once every field is set, and
 * prepareTrackInfoDialog runs after it, right before dialog 2 opens.
 */
package com.mivorio.dev27966.app206587;

final class Audio19740_TrackInfoListener
    implements TrackInfoListener
{

    Audio19740_TrackInfoListener(Audio19740 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown for this item.
     */
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left empty.
        if(trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Cleared on both branches, so the stream section stays hidden for tag results.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // All fields are set before applyTrackInfo runs, so dialog 2 shows this item's values.
        audio.applyTrackInfo();
        // True before showDialog(2), so the prepared dialog already counts as showing.
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }

    final Audio19740 audio;
    final AudioItem item;
}
