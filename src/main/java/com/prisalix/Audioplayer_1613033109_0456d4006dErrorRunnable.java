/*
 * When a track-info lookup fails, removes the loading dialog and shows a long toast saying the
 * track info could not be fetched.
 */
package com.prisalix;

import android.widget.Toast;

final class Audioplayer_1613033109_0456d4006dErrorRunnable implements Runnable {
  final Audioplayer_1613033109_0456d4006d outer;
  
  Audioplayer_1613033109_0456d4006dErrorRunnable(Audioplayer_1613033109_0456d4006d outer) {
    this.outer = outer;
  }
  
  @Override
  public final void run() {
    this.outer.removeDialog(Audio549025.DIALOG_GETTING_TRACK_INFO);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
