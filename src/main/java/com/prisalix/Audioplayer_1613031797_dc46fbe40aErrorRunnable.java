package com.prisalix;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and reports with a long toast that the track info could not be
 * fetched.
 */
final class Audioplayer_1613031797_dc46fbe40aErrorRunnable implements Runnable {
    final Audioplayer_1613031797_dc46fbe40a outer$0;

    Audioplayer_1613031797_dc46fbe40aErrorRunnable(final Audioplayer_1613031797_dc46fbe40a outer$0) {
        this.outer$0 = outer$0;
    }

    @Override
    public final void run() {
        this.outer$0.removeDialog(3);
        Toast.makeText(this.outer$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
