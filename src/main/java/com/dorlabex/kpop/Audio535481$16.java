package com.dorlabex.kpop;

final class Audio535481$16
  implements MetadataFetcher.PlaylistCallback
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
    Audio535481.access$3300(owner, item, metadata);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only error codes -3 and -1 are recorded on the activity; every other code is dropped without
    // any effect.
    if ((code == -3) || (code == -1))
      owner.metadataError = message;
  }
}
