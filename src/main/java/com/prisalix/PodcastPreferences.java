package com.prisalix;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The podcast settings, kept in the app's default shared preferences.
 */
public final class PodcastPreferences {

    /** The PlayerType name; STREAM when not set. */
    private static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        // valueOf throws on a stored name that is not a PlayerType constant, so renaming a
        // constant breaks saved settings.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
