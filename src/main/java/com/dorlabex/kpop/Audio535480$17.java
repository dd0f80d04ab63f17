package com.dorlabex.kpop;

/**
 * Fills and shows the track info dialog once lookup finishes, with or without a result.
 */
final class Audio535480$17
    implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // The loading dialog is removed before the info dialog is shown so both are never up
        // together.
        owner.removeDialog(3);
        owner.dismissLoadingState();
        owner.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            // A null result clears the fields to empty strings so earlier track values don't show.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        // Views and dialog are prepared before the dialog is shown, so it opens with this item's
        // values.
        owner.showDialog(2);
    }

    Audio535480$17(Audio535480 audio535480, AudioItem audioitem)
    {
        owner = audio535480;
        item = audioitem;
    }

    final Audio535480 owner;
    final AudioItem item;
}
