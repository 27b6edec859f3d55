/*
 * Shows dialog 2 for an Audio548951 item with no tag lookup: title and description come from the
 * item, while artist, album, year and shoutcast text are empty.
 */
package com.prisalix;

final class Audio548951ShowInfoRunnable implements Runnable
{
	final Audio548951 activity;
	final AudioItem item;
	
	Audio548951ShowInfoRunnable(Audio548951 audio, AudioItem audioitem)
	{
		super();
		activity = audio;
		item = audioitem;
	}

	@Override
    public final void run()
    {
		activity.removeDialog(3);
		Audio548951.dismissLoadingDialog(activity);
		Audio548951.resetTrackInfoState(activity);

		activity.trackInfoTitle = item.title;
		// The chained assignment sets all four fields to the same empty string.
		activity.trackInfoArtist = activity.trackInfoAlbum =
		activity.trackInfoYear = activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;

		Audio548951.refreshTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
    }
}
