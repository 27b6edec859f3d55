/*
 * Removes dialog 3 from the Audio548994 activity, then shows a long toast telling the user track
 * info could not be fetched.
 */
package com.prisalix;

import android.widget.Toast;

final class Audio548994ErrorRunnable implements Runnable {
    final Audio548994 activity;

    Audio548994ErrorRunnable(Audio548994 audio548994) {
        this.activity = audio548994;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
