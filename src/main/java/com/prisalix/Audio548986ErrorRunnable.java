/*
 * Removes dialog 3 from the activity and shows a long toast saying track info could not be
 * fetched.
 */
package com.prisalix;

import android.widget.Toast;

final class Audio548986ErrorRunnable
	implements Runnable
{

	Audio548986ErrorRunnable(Audio548986 audio548986)
	{
		owner = audio548986;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}

	private final Audio548986 owner;
}
