package com.mivorio.dev27966.app206587;

final class Audio19739$17
    implements TrackInfoListener
{

    Audio19739$17(Audio19739 audio19739, AudioItem audioitem)
    {
        audio = audio19739;
        item = audioitem;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown for this item.
     */
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left empty.
        if(trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // All fields are set before applyTrackInfo runs, so dialog 2 shows this item's values.
        audio.applyTrackInfo();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }

    final Audio19739 audio;
    final AudioItem item;
}
