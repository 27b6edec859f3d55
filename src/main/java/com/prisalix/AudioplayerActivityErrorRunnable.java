/*
 * Runs when track info cannot be fetched: it closes the track progress dialog first, then shows a
 * long toast saying the info could not be got.
 */
package com.prisalix;

import android.widget.Toast;

final class AudioplayerActivityErrorRunnable implements Runnable
{
   final AudioplayerActivity owner;

   AudioplayerActivityErrorRunnable(AudioplayerActivity owner)
   {
      this.owner = owner;
   }

   @Override
   public final void run()
   {
      owner.removeDialog(Audio548943.TRACK_PROGRESS_DIALOG);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
