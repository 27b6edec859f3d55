package com.prisalix;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file (relative to the playlist's folder), a remote file or a
 * live stream (both by URL), with the texts shown for it.
 */
public class AudioItem implements Parcelable {

    /**
     * Track kinds, as named in the track-type string arrays ("asset", "file", "stream", "podcast").
     * A podcast is a feed that the playlist manager expands into its episodes.
     */
    public enum TrackType {
        ASSET, FILE, STREAM, PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        public boolean isExpandable() {
            return this == PODCAST;
        }

        /**
         * Case and surrounding spaces are ignored. A null, empty or unknown name gives ASSET
         * rather than failing.
         */
        public static TrackType parse(String name) {
            for (TrackType type : values()) {
                if (type.name().equalsIgnoreCase(name == null ? "" : name.trim())) {
                    return type;
                }
            }
            return ASSET;
        }
    }

    /**
     * This is the shared "no track" item. matches never accepts it, but areSame still counts it
     * equal to itself by identity.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote file that can be downloaded to the cache. */
    public boolean isDownloadable() {
        return type == TrackType.FILE && isRemote();
    }

    /** The uri is a web address worth sharing. */
    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * Only type and uri are compared, and the texts are ignored. An item with a null uri matches
     * nothing.
     */
    public boolean matches(AudioItem other) {
        return other != null && other != EMPTY && type == other.type && uri != null && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.matches(b));
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // type must be non-null here. It is read back with valueOf, which throws on a name the
        // enum lacks.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Fields are read in exactly the order writeToParcel writes them. type is passed as
            // null here and set last.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
