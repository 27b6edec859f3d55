package com.prisalix;

import android.widget.Toast;

final class Audio548935ErrorRunnable implements Runnable {
    final /* synthetic */ Audio548935 this$0;


	Audio548935ErrorRunnable(Audio548935 this$0) {
		this.this$0 = this$0;
	}
	
	@Override
	public final void run() {
	    // Closes dialog 3 first so the failure toast is not hidden behind it.
	    this$0.removeDialog(3);
	    Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
