/*
 * Removes dialog 3 from the Audio548996 activity and shows a long toast that track info could not
 * be fetched.
 */
package com.prisalix;

import android.widget.Toast;

final class Audio548996ErrorRunnable
	implements Runnable
{
	final Audio548996 outer;
	
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio548996ErrorRunnable(Audio548996 audio548996) {
		outer = audio548996;
	}
}
