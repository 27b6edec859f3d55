/*
 * Failure step: it removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.prisalix;

import android.widget.Toast;

final class Audioplayer_1613031797_dc46fbe40aErrorRunnable implements Runnable {
    final Audioplayer_1613031797_dc46fbe40a outer;

    Audioplayer_1613031797_dc46fbe40aErrorRunnable(final Audioplayer_1613031797_dc46fbe40a outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
