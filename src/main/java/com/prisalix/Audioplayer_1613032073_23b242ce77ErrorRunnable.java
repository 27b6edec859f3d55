/*
 * Failure step: it closes the getting-track-info dialog and shows a toast saying track info is
 * unavailable. The constructor follows run.
 */
package com.prisalix;

import android.widget.Toast;

  final class Audioplayer_1613032073_23b242ce77ErrorRunnable
    implements Runnable
  {
    final Audioplayer_1613032073_23b242ce77 activity;

    @Override
    public final void run()
    {
      this.activity.removeDialog(Audio549025.DIALOG_GETTING_TRACK_INFO);
      // Duration 1 is Android's Toast.LENGTH_LONG.
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }

    Audioplayer_1613032073_23b242ce77ErrorRunnable(Audioplayer_1613032073_23b242ce77 arg2)
    {
      this.activity = arg2;
    }
  }
