package com.prisalix;

/**
 * {@link MetadataFetchTask.Listener} that hands a loaded track of an {@link AudioItem}
 * to its {@link Audioplayer_1613032945_45d80a3da8} and keeps the error message of
 * some failed loads.
 *
 * @see #onError(String, int)
 * @see #onMetadataFetched(TrackMetadata)
 */
final class TrackLoadCallback implements MetadataFetchTask.Listener {
	/** The activity that requested the track. */
	final Audioplayer_1613032945_45d80a3da8 owner;
	/**
	 * The {@link AudioItem} requesting the audio Track.
	 */
	final AudioItem item;

	/**
	 * Constructor.
	 *
	 * @param owner   the activity that requested the Track.
	 * @param item    the {@link AudioItem} requesting the audio Track.
	 */
	TrackLoadCallback(Audioplayer_1613032945_45d80a3da8 owner,
					  AudioItem item) {
		this.owner = owner;
		this.item = item;
	} // end Constructor TrackLoadCallback

	/**
	 * Applies the newly loaded Track to {@link #item} in the owner activity.
	 *
	 * @param trackData the loaded Track.
	 */
	@Override
	public final void onMetadataFetched(TrackMetadata trackData) {
		// Passes the track to the owner together with the item that requested it, so the owner
		// knows which item the track belongs to.
		owner.applyTrackInfo(item, trackData);
	} // down.LoadCallback.onMetadataFetched

	/**
	 * Stores {@code errorMessage} as the owner activity's error message when
	 * {@code responseCode} is -3 or -1.
	 *
	 * @param errorMessage the error message.
	 * @param responseCode the numeric code of the error response from the {@link MetadataFetchTask}.
	 */
	@Override
	public final void onError(String errorMessage, int responseCode) {
		// Only response codes -3 and -1 record the message; any other code is ignored, and the
		// owner's previous message is kept.
		if ((responseCode == -3) ||
				(responseCode == -1))
			owner.lastBadHtml = errorMessage;
		} // down.LoadCallback.onError

} // end final class TrackLoadCallback
