package com.prisalix;

import android.media.MediaMetadataRetriever;

/** The tags of an audio file; a missing tag is "", so that its section of the track-info dialog hides. */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;
    public String genre;

    /**
     * The retriever must not be released before this runs.
     */
    TrackInfo(MediaMetadataRetriever retriever) {
        title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // A tag the file lacks comes back null and is kept as "".
        return value != null ? value : "";
    }
}
