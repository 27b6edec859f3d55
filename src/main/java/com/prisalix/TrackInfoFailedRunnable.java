/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.prisalix;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Audio549026 owner;

    TrackInfoFailedRunnable(final Audio549026 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

    }
}
