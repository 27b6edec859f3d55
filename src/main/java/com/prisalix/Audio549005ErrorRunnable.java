/*
 * Removes dialog 3 from the Audio549005 activity and shows a long toast saying track info could
 * not be fetched.
 */
package com.prisalix;

import android.widget.Toast;

final class Audio549005ErrorRunnable implements Runnable {

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    Audio549005ErrorRunnable(Audio549005 activity) {
        this.owner = activity;
    }

    final Audio549005 owner;
}
