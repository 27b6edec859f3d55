/*
 * On failure to get track info for Audio548971, removes dialog 3 and shows a toast.
 */
package com.prisalix;

import android.widget.Toast;

final class Audio548971ErrorRunnable implements Runnable {
    final Audio548971 audio;

    Audio548971ErrorRunnable(final Audio548971 aactivity) {
        audio = aactivity;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // The duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
