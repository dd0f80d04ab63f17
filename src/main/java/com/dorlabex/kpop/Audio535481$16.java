/*
 * Callback for one audio item's stream info: the metadata goes to the activity, which shows it as
 * that item's track info.
 */
package com.dorlabex.kpop;

final class Audio535481$16
  implements StreamInfoTask.PlaylistCallback
{
  final Audio535481 owner;
  final AudioItem item;

  Audio535481$16(Audio535481 activity, AudioItem audioItem)
  {
    owner = activity;
    item = audioItem;
  }

  @Override
  public final void onMetadata(StreamMetadata metadata)
  {
    owner.showTrackInfo(item, metadata);
  }

  @Override
  public final void onFailure(String message, int code)
  {
    // Only codes -3 and -1 keep the message; other failure codes are dropped.
    if ((code == -3) || (code == -1))
      owner.lastBad7Html = message;
  }
}
