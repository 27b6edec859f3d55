/*
 * Runs when track info cannot be obtained: closes DIALOG_GETTING_TRACK_INFO and tells the user
 * with a toast.
 */
package com.prisalix;

import android.widget.Toast;

final class Audioplayer_1613032336_77b9260aa7ErrorRunnable implements Runnable {
    final Audioplayer_1613032336_77b9260aa7 owner;

    Audioplayer_1613032336_77b9260aa7ErrorRunnable(
            Audioplayer_1613032336_77b9260aa7 audioplayer_1613032336_77b9260aa7) {
        owner = audioplayer_1613032336_77b9260aa7;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio549025.DIALOG_GETTING_TRACK_INFO);
        // The literal 1 equals Toast.LENGTH_LONG, the longer toast duration.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
