package com.dorlabex.kpop;

import android.widget.Toast;

final class Audio535481$19
  implements Runnable
{
  final Audio535481 owner;

  Audio535481$19(Audio535481 activity)
  {
    owner = activity;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is removed before the toast shows; the duration value 1 is Toast.LENGTH_LONG.
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }
}
