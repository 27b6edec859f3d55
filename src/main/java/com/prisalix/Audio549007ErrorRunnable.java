/*
 * Removes dialog 3 from the Audio549007 activity, then shows a long toast telling the user that
 * track info could not be fetched.
 */
package com.prisalix;

import android.widget.Toast;

final class Audio549007ErrorRunnable implements Runnable {
    final Audio549007 owner;
    
    Audio549007ErrorRunnable(final Audio549007 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();;
    }
}
