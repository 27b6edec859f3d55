/*
 * Ends a failed track-info lookup on Audio548951 by removing dialog 3 and showing a long toast
 * saying so.
 */
package com.prisalix;

import android.widget.Toast;

final class Audio548951ErrorRunnable implements Runnable
{
	final Audio548951 activity;
	
	Audio548951ErrorRunnable(Audio548951 audio)
	{
		super();
		activity = audio;
	}

	@Override
    public final void run()
    {
		activity.removeDialog(3);
		
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
