package com.dorlabex.kpop;

final class Audio535481$18
  implements Runnable
{
  final Audio535481 owner;
  final AudioItem item;

  Audio535481$18(Audio535481 activity, AudioItem audioItem)
  {
    owner = activity;
    item = audioItem;
  }

  @Override
  public final void run()
  {
    // Like the track info callback with null info: the title and description come from the item
    // and the other fields are left empty.
    owner.removeDialog(3);
    Audio535481.access$5300(owner);
    Audio535481.access$5500(owner);
    owner.trackTitle = item.title;
    owner.trackArtist = "";
    owner.trackAlbum = "";
    owner.trackGenre = "";
    owner.trackComment = "";
    owner.trackDescription = item.description;
    Audio535481.access$5100(owner);
    owner.trackInfoLoaded = true;
    owner.showDialog(2);
  }
}
