/*
 * Handles a failed track info lookup by removing DIALOG_GETTING_TRACK_INFO and showing a toast;
 * the duration 1 is Toast.LENGTH_LONG.
 */
package com.prisalix;

import android.widget.Toast;

final class Audioplayer_1613032577_2c316f3e67ErrorRunnable implements Runnable {
    final Audioplayer_1613032577_2c316f3e67 activity;

    Audioplayer_1613032577_2c316f3e67ErrorRunnable(Audioplayer_1613032577_2c316f3e67 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio549025.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
