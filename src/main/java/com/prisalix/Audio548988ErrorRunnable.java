/*
 * Dismisses dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.prisalix;

import android.widget.Toast;

final class Audio548988ErrorRunnable implements Runnable {
    
    final Audio548988 outer;
    
    Audio548988ErrorRunnable(Audio548988 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
