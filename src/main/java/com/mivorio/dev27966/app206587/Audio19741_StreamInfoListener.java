/*
 * Hands a finished stream info download for one item to the Audio19741 activity's showTrackInfo.
 * On a status change it keeps the html in lastBadHtml only for codes -3 and -1. Both callbacks
 * touch only the activity, and the item is fixed when the object is built.
 */
package com.mivorio.dev27966.app206587;

/**
 * Listener for a single item's stream info.
 */
final class Audio19741_StreamInfoListener implements Downloader.LoadListener {
    final Audio19741 audio;
    final AudioItem item;

    Audio19741_StreamInfoListener(Audio19741 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(final ShoutcastInfo shoutcastInfo) {
        // Forwards the received stream info for this item.
        audio.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onStatusChanged(final String html, final int errorCode) {
        // Only codes -3 and -1 keep the returned HTML. Other codes are ignored.
        switch (errorCode) {
            case -3:
            case -1:
                audio.lastBadHtml = html;
                break;
        }
    }
}
