/*
 * Callback for one stream-info load on an Audio19746 screen: a result is handed with the bound
 * item to owner.showTrackInfo, and a failing status can leave the response text in
 * owner.lastBadHtml.
 */
package com.mivorio.dev27966.app206587;

final class Audio19746_StreamInfoListener implements Downloader.LoadListener
{
    @Override
    public final void onLoaded(ShoutcastInfo shoutcastinfo)
    {
        owner.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onStatusChanged(String html, int status)
    {
        // Only codes -3 and -1 keep the failed response text in owner.lastBadHtml. All other
        // failure codes are ignored.
        switch (status)
        {
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;
            default:
                break;
        }
    }

    Audio19746_StreamInfoListener(Audio19746 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    final Audio19746 owner;
    final AudioItem item;
}
