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
    // The loading dialog is removed before the toast shows.
    owner.removeDialog(Audio535481.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
