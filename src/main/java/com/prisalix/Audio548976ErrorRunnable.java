/*
 * Removes dialog 3 from Audio548976 and shows a long toast saying that track info could not be
 * got.
 */
package com.prisalix;

import android.widget.Toast;

final class Audio548976ErrorRunnable implements Runnable {
    final Audio548976 activity;

    Audio548976ErrorRunnable(Audio548976 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
