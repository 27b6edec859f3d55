/*
 * Opens dialog 2 for one AudioItem using its title and description and blank artist, album, year
 * and shoutcast, after removing dialog 3 and calling closeDatabase and updatePlayingNotification
 * on the activity.
 */
package com.prisalix;

final class Audio549000ShowInfoRunnable implements Runnable {
	final Audio549000 outer;
	final AudioItem item;

	Audio549000ShowInfoRunnable(Audio549000 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.closeDatabase();
		outer.updatePlayingNotification();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.setRotatable();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
