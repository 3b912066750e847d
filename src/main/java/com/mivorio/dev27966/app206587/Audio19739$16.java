package com.mivorio.dev27966.app206587;

/**
 * Download listener tied to one item. It forwards track results to the activity for that item.
 */
final class Audio19739$16
    implements Downloader.LoadListener
{

    Audio19739$16(Audio19739 audio19739, AudioItem audioitem)
    {
        audio = audio19739;
        item = audioitem;
    }

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastinfo)
    {
        audio.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onStatusChanged(String html, int status)
    {
        switch(status)
        {
        default:
            return;

        // Only these two statuses keep the returned html in lastBadHtml. All other statuses are
        // ignored.
        case -1: 
        case -3: 
            audio.lastBadHtml = html;
            return;
        }
    }

    final Audio19739 audio;
    final AudioItem item;
}
