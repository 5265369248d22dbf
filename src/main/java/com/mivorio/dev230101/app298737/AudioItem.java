package com.mivorio.dev230101.app298737;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Arrays;

/**
 * One track of a playlist: an asset file, a file at a URL, or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * The names match the resource array Audio33107_track_types ("asset", "file", "live").
     */
    public enum TrackType {
        ASSET, FILE, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * A null or unknown name gives ASSET, the type of the app's own tracks.
         */
        public static TrackType fromName(String name) {
            if (name != null) {
                for (TrackType trackType : values()) {
                    if (trackType.name().equalsIgnoreCase(name.trim())) {
                        return trackType;
                    }
                }
            }
            return ASSET;
        }
    }

    public String uri;
    public String title;
    public String album;
    public String artist;
    public String year;
    public String description;
    public TrackType trackType = TrackType.ASSET;

    // Shared by every caller, so it must never be changed
    private static final AudioItem EMPTY = new AudioItem();

    public AudioItem() {
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean hasUrl() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * A live stream has a URL but never ends, so it cannot be downloaded.
     */
    public boolean isDownloadable() {
        return hasUrl() && !trackType.isLive();
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /**
     * Two items are the same track when their uris match, whatever else differs. Two nulls are the
     * same; a null and an item are not.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return TextUtils.equals(a.uri, b.uri);
    }

    /**
     * Trims the uri and decodes its %-escapes, so that "a%20b.mp3" and " a b.mp3" compare equal.
     * A null uri stays null.
     */
    public static String normalizeUri(String uri) {
        return uri == null ? null : Uri.decode(uri.trim());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title) &&
                TextUtils.equals(album, other.album) && TextUtils.equals(artist, other.artist) &&
                TextUtils.equals(year, other.year) && TextUtils.equals(description, other.description) &&
                trackType == other.trackType;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {uri, title, album, artist, year, description, trackType});
    }

    //Parcelable

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        description = in.readString();
        trackType = TrackType.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(description);
        dest.writeString(trackType.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
