package com.mivorio.dev27966.app206587;

final class Audio19746$16 implements Downloader.LoadListener
{
    @Override
    public final void onLoaded(ShoutcastInfo shoutcastinfo)
    {
        owner.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onStatusChanged(String s, int i)
    {
        // Only codes -3 and -1 keep the failed response text in owner.lastBadHtml. All other
        // failure codes are ignored.
        switch (i)
        {
            case -3:
            case -1:
                owner.lastBadHtml = s;
                break;
            default:
                break;
        }
    }

    Audio19746$16(Audio19746 audio19746, AudioItem audioitem)
    {
        owner = audio19746;
        item = audioitem;
    }

    final Audio19746 owner;
    final AudioItem item;
}
