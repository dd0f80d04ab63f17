package com.dorlabex.kpop;

final class Audio535481$17
  implements InfoLoadTask.DoneHandler
{
  final Audio535481 owner;
  final AudioItem item;

  Audio535481$17(Audio535481 activity, AudioItem audioItem)
  {
    owner = activity;
    item = audioItem;
  }

  @Override
  public final void done(AudioInfo trackInfo)
  {
    // The loading dialog is removed before the info dialog is shown, so the two are never on screen together.
    owner.removeDialog(Audio535481.DIALOG_GETTING_TRACK_INFO);
    owner.infoLoadTask = null;
    owner.pendingInfoItem = null;
    owner.infoTitle = item.title;
    // A null trackInfo still yields a loaded track, with artist, album and year set to empty
    // strings rather than left null.
    if (trackInfo != null)
    {
      owner.infoArtist = trackInfo.artist;
      owner.infoAlbum = trackInfo.album;
      owner.infoYear = trackInfo.year;
    }
    else
    {
      owner.infoArtist = "";
      owner.infoAlbum = "";
      owner.infoYear = "";
    }
    owner.infoShoutcast = "";
    owner.infoDescription = item.description;
    // The flag is set only after every track field is filled in.
    owner.showingTrackInfo = true;
    owner.infoScrollY = 0;
    owner.showDialog(Audio535481.DIALOG_TRACK_INFO);
  }
}
