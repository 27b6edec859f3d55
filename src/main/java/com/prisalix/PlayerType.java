package com.prisalix;

/**
 * How podcast episodes are played: streamed from their url, or downloaded first. The ordinal is the
 * PLAYER_TYPE extra of the AudioService intents and broadcasts (0 is STREAM).
 */
public enum PlayerType {
    /**
     * Reordering these changes the ordinals sent as PLAYER_TYPE, so new values go at the end.
     */
    STREAM, DOWNLOAD
}
