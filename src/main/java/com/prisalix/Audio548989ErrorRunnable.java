/*
 * Removes dialog 3 from the Audio548989 activity and shows a long toast saying the track info
 * could not be fetched.
 */
package com.prisalix;

import android.widget.Toast;

final class Audio548989ErrorRunnable
        implements Runnable
{
    final Audio548989 outer;

    Audio548989ErrorRunnable(Audio548989 audio)
    {
        this.outer = audio;
    }

    @Override
    public final void run()
    {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
