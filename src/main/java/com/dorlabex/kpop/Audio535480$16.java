/*
 * Sends a stream-info result back to the activity it holds: metadata is shown for the stored item,
 * and a failure's message is kept only for codes -3 and -1.
 */
package com.dorlabex.kpop;

final class Audio535480$16
    implements StreamInfoTask.PlaylistCallback
{

    @Override
    public final void onMetadata(StreamMetadata metadata)
    {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onFailure(String message, int code)
    {
        if (code == -3 || code == -1)
            owner.lastBad7Html = message;
    }

    Audio535480$16(Audio535481 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    final Audio535481 owner;
    final AudioItem item;
}
