/*
 * Fills the outer object's track-info fields from the AudioItem alone, with artist, album, year
 * and shoutcast left empty. It then refreshes those fields and shows dialog 2 after removing
 * dialog 3.
 */
package com.prisalix;

/**
 * Runnable para información del track vacío
 */
final class EmptyTrackInfoRunnable implements Runnable
{
	
	final Audio549023 outer;

	final AudioItem item;
	
	//  ***** CONSTRUCTORES  ***********************************************************************
	
	EmptyTrackInfoRunnable(Audio549023 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	//  ***** MÉTODOS ******************************************************************************
	
	// Ejecuta la acción
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audio549023.clearTrackInfo(outer);
		// The dialog is prepared before the fields are set, while TrackInfoLoadedCallback prepares
		// it only after refreshing them.
		Audio549023.prepareTrackInfoDialog(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio549023.refreshTrackInfoFields(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
	
}
