/*
 * Binds one AudioItem to the Audio19739 activity as a Downloader.LoadListener. A finished load
 * passes its ShoutcastInfo to showTrackInfo along with that item. A status change matters only for
 * codes -1 and -3.
 */
package com.mivorio.dev27966.app206587;

/**
 * Download listener tied to one item. It forwards track results to the activity for that item.
 */
final class Audio19739_StreamInfoListener
    implements Downloader.LoadListener
{

    Audio19739_StreamInfoListener(Audio19739 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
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
            // lastBadHtml lives on the activity, so every listener writes the same field and the
            // latest failing load wins.
            audio.lastBadHtml = html;
            return;
        }
    }

    final Audio19739 audio;
    final AudioItem item;
}
