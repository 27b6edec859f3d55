package com.prisalix;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audioplayer_1613032401_686eeb8a21ErrorRunnable
	implements Runnable
{


	Audioplayer_1613032401_686eeb8a21ErrorRunnable(final Audioplayer_1613032401_686eeb8a21 this$0)
	{
		this.this$0 = this$0;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}


	 
	final Audioplayer_1613032401_686eeb8a21 this$0;
}
