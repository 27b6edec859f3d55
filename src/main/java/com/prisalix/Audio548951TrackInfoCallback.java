/*
 * When tag reading for one item ends, fills the Audio548951 screen's track-info fields and opens
 * dialog 2, going through the screen's static helpers for the task, scroll and item steps.
 */
package com.prisalix;

final class Audio548951TrackInfoCallback implements TrackInfoCallback
{
	final Audio548951 activity;
	final AudioItem item;
	
	Audio548951TrackInfoCallback(Audio548951 audio, AudioItem audioitem)
	{
		super();
		activity = audio;
		item = audioitem;
	}

	@Override
    public final void onTrackInfo(TrackInfo trackInfo)
	{
		activity.removeDialog(3);
		Audio548951.dismissLoadingDialog(activity);
		
		final boolean hasTrackInfo = (trackInfo != null);
		
		activity.trackInfoTitle = item.title;
		// Without a TrackInfo, artist, album and year are set empty, so none of them keeps a value
		// from an earlier track.
		if (hasTrackInfo) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else {
			activity.trackInfoArtist = activity.trackInfoAlbum =
						activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio548951.refreshTrackInfoViews(activity);
		
		activity.showingTrackInfo = true;
		// The item is cleared only after showingTrackInfo is set, just before dialog 2 is
		// requested.
		Audio548951.resetTrackInfoState(activity);
		activity.showDialog(2);
	}
};
