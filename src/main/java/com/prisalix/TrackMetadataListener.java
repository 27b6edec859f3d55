package com.prisalix;

/**
 * Listener para la descarga de metadatos
 */
final class TrackMetadataListener implements MetadataFetchTask.Listener
{
	
	final Audio549023 outer;

	final AudioItem item;
	
	//  ***** CONSTRUCTORES  ***********************************************************************
	
	TrackMetadataListener(Audio549023 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	//  ***** MÉTODOS ******************************************************************************
	
	// Evento producido cuando han sido cargados los metadatos
	@Override
	public final void onMetadataFetched(TrackMetadata metadata)
	{
		// Delegates to outer so the dialog is filled using the item of this request.
		outer.showTrackInfo(item, metadata);
	}
	
	// Evento producido cuando ocurre un error
	@Override
	public final void onError(String html, int errorCode)
	{
		// Only error codes -3 and -1 keep the received HTML in outer; other errors are ignored.
		if (errorCode == -3
				|| errorCode == -1)
		{
			outer.lastBadHtml = html;
		}
	}
	
}
