/*
 * Failure path for a track-info request: closes the progress dialog and shows a long toast saying
 * the info could not be fetched.
 */
package com.dorlabex.kpop;

import android.widget.Toast;

final class Audio535480$19
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(Audio535481.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio535480$19(Audio535481 activity)
    {
        owner = activity;
    }

    final Audio535481 owner;
}
