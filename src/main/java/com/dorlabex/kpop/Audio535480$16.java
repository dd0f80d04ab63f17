package com.dorlabex.kpop;

/**
 * Shows stream metadata for one item, and remembers the URL on certain failures.
 */
final class Audio535480$16
    implements StreamInfoTask.PlaylistCallback
{

    @Override
    public final void onMetadata(StreamMetadata streammetadata)
    {
        owner.showTrackInfo(item, streammetadata);
    }

    @Override
    public final void onFailure(String s, int i)
    {
        // Only codes -3 and -1 record the failed URL; other failure codes leave it unchanged.
        if (i == -3 || i == -1)
            owner.lastBad7Html = s;
    }

    Audio535480$16(Audio535481 audio535480, AudioItem audioitem)
    {
        owner = audio535480;
        item = audioitem;
    }

    final Audio535481 owner;
    final AudioItem item;
}
