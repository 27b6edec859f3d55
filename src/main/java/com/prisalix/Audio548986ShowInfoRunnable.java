/*
 * Shows dialog 2 for one AudioItem with just its title and description, after dropping dialog 3
 * and calling clearTrackInfoTask and clearTrackInfoItem on the activity.
 */
package com.prisalix;

final class Audio548986ShowInfoRunnable
	implements Runnable
{

	Audio548986ShowInfoRunnable(Audio548986 audio548986, AudioItem audioitem)
	{
		owner = audio548986;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.clearTrackInfoTask();
		owner.clearTrackInfoItem();
		owner.trackInfoTitle = item.title;
		// Blanked so fields from an earlier track are not shown.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	private final Audio548986 owner;
	private final AudioItem item;
}
