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
        owner.removeDialog(3);
        owner.dismissLoadingState();
        // Unlike the callback path, the dialog is prepared before the fields change and is
        // refreshed only by updateTrackInfoViews.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio535480$18(Audio535480 audio535480, AudioItem audioitem)
    {
        owner = audio535480;
        item = audioitem;
    }

    final Audio535480 owner;
    final AudioItem item;
}
