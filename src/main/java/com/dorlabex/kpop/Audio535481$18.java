/*
 * Runnable that ends a track-info load for one item without fetched details: it removes the
 * loading dialog, clears the owner's pending load and shows the info dialog with the item's title
 * and description and every other field blank.
 */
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
    owner.removeDialog(Audio535481.DIALOG_GETTING_TRACK_INFO);
    owner.infoLoadTask = null;
    owner.pendingInfoItem = null;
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
}
