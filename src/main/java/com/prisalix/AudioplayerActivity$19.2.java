package com.prisalix;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast (duration 1) saying the track info could not be fetched.
 */
final class AudioplayerActivity$19 implements Runnable
{

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final AudioplayerActivity this$0;

    AudioplayerActivity$19(AudioplayerActivity activity)
    {
        this$0 = activity;
    }
}
