/*
 * Failure step for this player: it closes the getting-track-info dialog and shows a toast saying
 * track info could not be fetched.
 */
package com.prisalix;

import android.widget.Toast;

final class Audioplayer_1613031576_9ba2ee3238ErrorRunnable
  implements Runnable
{
  final Audioplayer_1613031576_9ba2ee3238 outer;

  Audioplayer_1613031576_9ba2ee3238ErrorRunnable(Audioplayer_1613031576_9ba2ee3238 paramAudioplayer)
  {
    this.outer = paramAudioplayer;
  }

  @Override
  public final void run() {
    this.outer.removeDialog(Audio549025.DIALOG_GETTING_TRACK_INFO);
    // Duration 1 is Android's Toast.LENGTH_LONG.
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
