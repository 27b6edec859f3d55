package com.prisalix;

/**
 * What a live stream's server tells about it: whether the stream is up (status != 0), its listener
 * figures, its bitrate and the song now playing.
 */
public class TrackMetadata {
    /**
     * Shared by every caller, so writing its public fields changes "no data" everywhere. A fresh
     * all-zero instance does not count as empty.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String songTitle;

    TrackMetadata(int status, int currentListeners, int uniqueListeners, int peakListeners, int maxListeners,
                  int bitrate, String songTitle) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The song now playing, "" when the server names none. */
    public String getSongTitle() {
        return songTitle;
    }

    /** The one "no stream data" instance; the screens test for it by identity. */
    public static TrackMetadata empty() {
        return EMPTY;
    }
}
