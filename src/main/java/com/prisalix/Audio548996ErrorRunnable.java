package com.prisalix;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audio548996ErrorRunnable
	implements Runnable
{
	final Audio548996 this$0;
	
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio548996ErrorRunnable(Audio548996 audio548996) {
		this$0 = audio548996;
	}
}
