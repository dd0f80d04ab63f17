/*
 * A parcelable track record: its URI, text fields and source type, where the type decides how the
 * track is opened and whether it can be cached. The constructor turns null strings into empty
 * ones, and identity checks compare URI and source type, with areSame also comparing titles.
 */
package com.dorlabex.kpop;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    public enum SourceType {
        ASSET,
        URL,
        STREAM;

        public boolean isLive() {
            return this == STREAM;
        }

        /** The source type of a track type named in the track arrays; null for other types. */
        static SourceType fromTrackType(String type) {
            if ("asset".equals(type)) {
                return ASSET;
            } else if ("url".equals(type)) {
                return URL;
            } else if ("stream".equals(type)) {
                return STREAM;
            }
            return null;
        }
    }

    public String uri = "";
    public String title = "";
    public String description = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public SourceType sourceType = SourceType.URL;

    public AudioItem(String uri, String title, String description, SourceType sourceType) {
        // Nulls become empty strings so the other methods can call length and equals without
        // checks; sourceType is kept as given.
        this.uri = null != uri ? uri : "";
        this.title = null != title ? title : "";
        this.description = null != description ? description : "";
        this.sourceType = sourceType;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", SourceType.URL);
    }

    public boolean isAsset() {
        return SourceType.ASSET == sourceType;
    }

    /**
     * URL and STREAM tracks both count as remote.
     */
    public boolean isRemote() {
        return !isAsset();
    }

    /** Only remote files can be downloaded to the cache. */
    public boolean isCacheable() {
        // Streams are excluded although remote, and so is a URL track with an empty URI.
        return SourceType.URL == sourceType && uri.length() > 0;
    }

    public boolean isSameTrack(AudioItem other) {
        // A track with an empty URI never matches any other, not even a copy of itself.
        return null != other && uri.length() > 0 && uri.equals(other.uri) && sourceType == other.sourceType;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // The same reference, including two nulls, is always the same; otherwise URI, source type
        // and title must all match, so a retitled track counts as different.
        return a == b || (null != a && a.isSameTrack(b) && a.title.equals(b.title));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // Fields go out in a fixed order that createFromParcel reads back in the same order; the
        // enum travels as its name.
        dest.writeString(sourceType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // URL is only a placeholder until the stored type is read below; going through the
            // constructor turns null strings into empty ones for the first three fields.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), SourceType.URL);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.sourceType = SourceType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
