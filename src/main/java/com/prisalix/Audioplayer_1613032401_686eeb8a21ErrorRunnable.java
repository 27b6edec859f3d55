/*
 * On failure, removes dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying the
 * track info is unavailable.
 */
package com.prisalix;

import android.widget.Toast;

final class Audioplayer_1613032401_686eeb8a21ErrorRunnable
	implements Runnable
{


	Audioplayer_1613032401_686eeb8a21ErrorRunnable(final Audioplayer_1613032401_686eeb8a21 outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}


	 
	final Audioplayer_1613032401_686eeb8a21 outer;
}
