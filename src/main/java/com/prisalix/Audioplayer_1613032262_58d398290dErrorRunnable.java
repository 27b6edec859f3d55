/*
 * When the track info lookup fails, removes TRACK_PROGRESS_DIALOG and shows a toast that the info
 * is unavailable.
 */
package com.prisalix;

import android.widget.Toast;

final class Audioplayer_1613032262_58d398290dErrorRunnable
    implements Runnable
{

  final Audioplayer_1613032262_58d398290d outer;

  Audioplayer_1613032262_58d398290dErrorRunnable(Audioplayer_1613032262_58d398290d audioplayer)
  {
    outer = audioplayer;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(Audio548943.TRACK_PROGRESS_DIALOG);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
  }
}
