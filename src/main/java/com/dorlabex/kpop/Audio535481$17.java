package com.dorlabex.kpop;

final class Audio535481$17
  implements TrackInfoCallback
{
  final Audio535481 owner;
  final AudioItem item;

  Audio535481$17(Audio535481 activity, AudioItem audioItem)
  {
    owner = activity;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown, so the two are never on screen together.
    owner.removeDialog(3);
    Audio535481.access$5300(owner);
    owner.trackTitle = item.title;
    // A null trackInfo still yields a loaded track, with artist, album and genre set to empty
    // strings rather than left null.
    if (trackInfo != null)
    {
      owner.trackArtist = trackInfo.artist;
      owner.trackAlbum = trackInfo.album;
      owner.trackGenre = trackInfo.genre;
    }
    else
    {
      owner.trackArtist = "";
      owner.trackAlbum = "";
      owner.trackGenre = "";
    }
    owner.trackComment = "";
    owner.trackDescription = item.description;
    Audio535481.access$5100(owner);
    // The flag is set only after every track field is filled in.
    owner.trackInfoLoaded = true;
    Audio535481.access$5500(owner);
    owner.showDialog(2);
  }
}
