/*
 * Closes dialog 3 on the parent and shows a long toast saying the track info could not be fetched.
 */
package com.prisalix;

import android.widget.Toast;

final class ToastFailureRunnable implements Runnable {

    ToastFailureRunnable(Audio548943 parent) {
        this.parent = parent;
    }

    @Override
    public final void run() {
        parent.removeDialog(3);
        Toast.makeText(parent,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

    private Audio548943 parent;
}
