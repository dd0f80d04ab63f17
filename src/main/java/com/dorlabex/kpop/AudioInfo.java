/*
 * Holds an audio file's title, artist, album, year and genres, all starting empty rather than
 * null; empty() returns a new instance on each call.
 */
package com.dorlabex.kpop;

import java.util.ArrayList;
import java.util.List;

/**
 * The tags of an audio file.
 */
public class AudioInfo {

    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public final List<String> genres = new ArrayList<>();

    public static AudioInfo empty() {
        return new AudioInfo();
    }
}
