package com.dorlabex.kpop;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class Audio535480$18
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(Audio535481.DIALOG_GETTING_TRACK_INFO);
        owner.infoLoadTask = null;
        owner.pendingInfoItem = null;
        // Unlike the callback path, the scroll is reset before the fields change; onPrepareDialog
        // fills the views when the dialog shows.
        owner.infoScrollY = 0;
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio535481.DIALOG_TRACK_INFO);
    }

    Audio535480$18(Audio535481 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    final Audio535481 owner;
    final AudioItem item;
}
