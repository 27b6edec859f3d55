/*
 * Failure step: it closes the getting-track-info dialog and shows a toast saying track info is
 * unavailable.
 */
package com.prisalix;

import android.widget.Toast;

final class Audioplayer_1613031718_b8b1bd4e1cErrorRunnable implements Runnable
{
  final Audioplayer_1613031718_b8b1bd4e1c outer;

  Audioplayer_1613031718_b8b1bd4e1cErrorRunnable(Audioplayer_1613031718_b8b1bd4e1c activity)
  {
    outer = activity;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(Audio549025.DIALOG_GETTING_TRACK_INFO);
    // Duration 1 is Android's Toast.LENGTH_LONG.
    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
  }
}
