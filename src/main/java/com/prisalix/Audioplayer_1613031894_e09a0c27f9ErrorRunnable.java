/*
 * Failure step: it removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.prisalix;

import android.widget.Toast;

final class Audioplayer_1613031894_e09a0c27f9ErrorRunnable implements Runnable
{
    final Audioplayer_1613031894_e09a0c27f9 activity;

    Audioplayer_1613031894_e09a0c27f9ErrorRunnable(Audioplayer_1613031894_e09a0c27f9 activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
