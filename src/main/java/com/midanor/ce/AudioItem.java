/*
 * Describes one playlist entry and the kind of source its uri names, and passes between components
 * as a Parcelable. Two items count as the same track through matches and isSame, compared by uri,
 * type and title, not through equals. Type values map to and from the strings used in the track
 * type arrays.
 */
package com.midanor.ce;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a file in the app's assets, a file at a web address, a live stream,
 * or a playlist file (m3u or pls) that expansion replaces by the tracks it lists.
 */
public class AudioItem implements Parcelable {

    /** What an item's uri points at; {@link #value} is the string the track type arrays use. */
    public enum Type {
        /** A file in the app's assets, its uri relative to the playlist's audio folder. */
        ASSET("asset"),
        /** A file at a web address, which can be played or downloaded. */
        REMOTE("remote"),
        /** A live stream at a web address. */
        STREAM("stream"),
        /** An m3u or pls file, in the assets or at a web address, listing tracks. */
        PLAYLIST("playlist");

        public final String value;

        Type(String value) {
            this.value = value;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Returns the type a track type string names, ignoring case and surrounding blanks;
         * null or an unknown string gives ASSET.
         */
        public static Type fromString(String value) {
            if (value != null) {
                for (Type type : values()) {
                    // Trimming and ignoring case let " Stream " select STREAM; anything unmatched
                    // falls back to ASSET instead of failing.
                    if (type.value.equalsIgnoreCase(value.trim())) {
                        return type;
                    }
                }
            }
            return ASSET;
        }
    }

    public String title;
    public String description;
    public String uri;
    public String album;
    public String artist;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        // A null type becomes ASSET, so type is never null after this constructor and toString and
        // writeToParcel can use it.
        this.type = (type != null) ? type : Type.ASSET;
    }

    /** An item with empty texts, standing for "no track": it matches no real item. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.ASSET);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** True when the uri is an http or https address. */
    public boolean isWebLink() {
        return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7)
                || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    /** True for a remote file, the only kind the cache can download. */
    public boolean isDownloadable() {
        // A STREAM or PLAYLIST at a web address is not downloadable, and neither is a REMOTE item
        // whose uri isn't http or https.
        return type == Type.REMOTE && isWebLink();
    }

    /** True when other is the same track: same uri, type and title. */
    public boolean matches(AudioItem other) {
        // Description, album, artist and year take no part, so two items with equal uri, type and
        // title but different descriptions match.
        return other != null && type == other.type && equal(uri, other.uri) && equal(title, other.title);
    }

    /** Null-safe {@link #matches}: true when both are null or a matches b. */
    public static boolean isSame(AudioItem a, AudioItem b) {
        // a == b covers both being null; a null a with a non-null b is false, and a non-null a
        // with a null b is false through matches.
        return a == b || (a != null && a.matches(b));
    }

    private static boolean equal(String a, String b) {
        return (a == null) ? b == null : a.equals(b);
    }

    @Override
    public String toString() {
        return type.value + ":" + uri;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them; changing one side without
     * the other scrambles every field after the change.
     */
    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        uri = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        // valueOf needs the exact constant name that writeToParcel wrote with name().
        type = Type.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The Parcelable contract requires CREATOR so that Parcel can rebuild items and arrays of
     * them.
     */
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
