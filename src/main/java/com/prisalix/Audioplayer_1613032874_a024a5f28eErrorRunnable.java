/*
 * Failure path for a track-info lookup: removes the loading dialog and shows a long toast
 * (duration 1 is Toast.LENGTH_LONG) saying the track info could not be fetched.
 */
package com.prisalix;

import android.widget.Toast;

final class Audioplayer_1613032874_a024a5f28eErrorRunnable implements Runnable {
  final Audioplayer_1613032874_a024a5f28e outer;
  
  Audioplayer_1613032874_a024a5f28eErrorRunnable(Audioplayer_1613032874_a024a5f28e outer) {
    this.outer = outer;
  }
  
  @Override
  public final void run() {
    this.outer.removeDialog(Audio549025.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
