/*
 * Completion handler for a track-info load: it dismisses the progress dialog, clears the
 * activity's pending task and item, copies the item's title and description plus the loaded
 * artist, album and year into the activity's info fields, and opens the track-info dialog. A null
 * result still opens the dialog, with artist, album and year blank.
 */
package com.dorlabex.kpop;

final class Audio535480$17
    implements InfoLoadTask.DoneHandler
{

    @Override
    public final void done(AudioInfo trackInfo)
    {
        owner.removeDialog(Audio535481.DIALOG_GETTING_TRACK_INFO);
        owner.infoLoadTask = null;
        owner.pendingInfoItem = null;
        owner.infoTitle = item.title;
        if (trackInfo != null)
        {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoYear = trackInfo.year;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        owner.showingTrackInfo = true;
        owner.infoScrollY = 0;
        owner.showDialog(Audio535481.DIALOG_TRACK_INFO);
    }

    Audio535480$17(Audio535481 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    final Audio535481 owner;
    final AudioItem item;
}
