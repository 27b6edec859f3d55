/*
 * Opens dialog 2 for an AudioItem without reading tags. The shared trackInfo fields get the item's
 * title and description, and every other field is set empty.
 */
package com.prisalix;

final class Audio548935ShowInfoRunnable implements Runnable {
    final /* synthetic */ Audio548935 outer;

	final AudioItem item;

	Audio548935ShowInfoRunnable(Audio548935 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearTrackInfoTask();
		outer.clearTrackInfoItem();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description; 
    	outer.resetTrackInfoScroll();
		// The fields and showingTrackInfo are all set before dialog 2 is requested, so they are in
		// place for it.
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

}
