/*
 * Reports a failed track-info lookup on Audio548963 by removing dialog 3 and showing a toast.
 */
package com.prisalix;

import android.widget.Toast;

final class Audio548963ErrorRunnable implements Runnable {
    final Audio548963 owner;

    Audio548963ErrorRunnable(Audio548963 act) {
        owner = act;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
