/*
 * Removes dialog 3 from Audio549013 and shows a long toast that the track info is unavailable.
 */
package com.prisalix;

import android.widget.Toast;

final


	    class Audio549013ErrorRunnable
	    implements Runnable


{

    final Audio549013 outer;


    @Override
	public final void run()
    {
        outer.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }


    Audio549013ErrorRunnable(Audio549013 owner)
    {

        outer = owner;
    }
}
