package com.prisalix;

import android.widget.Toast;

/**
 * Runnable para error en la obtención de información de la pista
 */
final class TrackInfoErrorRunnable implements Runnable
{
	
	final Audio549023 outer;
	
	//  ***** CONSTRUCTORES  ***********************************************************************
	
	TrackInfoErrorRunnable(Audio549023 outer)
	{
		this.outer = outer;
	}
	
	//  ***** MÉTODOS ******************************************************************************
	
	// Ejecuta la acción
	@Override
	public final void run()
	{
		// Dialog 3 is closed before the toast so it does not stay open after the failure.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
