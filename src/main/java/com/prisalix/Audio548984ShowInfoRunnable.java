/*
 * Shows dialog 2 for a single AudioItem using only its title and description, with the other
 * track-info fields on the outer activity blanked first.
 */
package com.prisalix;

final class Audio548984ShowInfoRunnable implements Runnable {
	final Audio548984 outer;
	final AudioItem item;

	Audio548984ShowInfoRunnable(Audio548984 audio548984, AudioItem audioitem) {
		super();
		outer = audio548984;
		item = audioitem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.closeCurrentTrackInfoDialog();
		outer.dismissPlaybackDialog();
		outer.trackInfoTitle = item.title;
		// Reset to empty so values from a previously shown track are not left behind.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.concatenateTitleAndDescription();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
