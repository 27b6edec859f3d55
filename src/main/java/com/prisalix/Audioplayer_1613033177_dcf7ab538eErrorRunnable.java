/*
 * When a track-info lookup fails, removes the loading dialog and shows a long toast (duration 1)
 * saying the info is unavailable.
 */
package com.prisalix;

import android.widget.Toast;

final class Audioplayer_1613033177_dcf7ab538eErrorRunnable
    implements Runnable
{

  @Override
  public final void run()
  {
    outer.removeDialog(Audio549025.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
  }

  final Audioplayer_1613033177_dcf7ab538e outer;

  Audioplayer_1613033177_dcf7ab538eErrorRunnable(Audioplayer_1613033177_dcf7ab538e activity)
  {
    outer = activity;
  }
}
