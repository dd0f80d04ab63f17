/*
 * Reads which player type podcasts use from a private preferences file, falling back to STREAM
 * when nothing is stored; valueOf throws if the stored name matches no constant.
 */
package com.dorlabex.kpop;

import android.content.Context;

/**
 * Podcast playback settings, kept in the app's preferences.
 */
final class PodcastPreferences {

    static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("com.dorlabex.kpop.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
