/*
 * Dismisses the activity's track-progress dialog and shows a long toast (duration 1 is
 * Toast.LENGTH_LONG) saying track info could not be obtained.
 */
package com.prisalix;

import android.widget.Toast;

final class Audioplayer_1613031977_84c417cb54ErrorToast
    implements Runnable
{

    final Audioplayer_1613031977_84c417cb54 activity;

    Audioplayer_1613031977_84c417cb54ErrorToast(Audioplayer_1613031977_84c417cb54 audioplayer)
    {
        activity = audioplayer;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio548943.TRACK_PROGRESS_DIALOG);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
