/*
 * Shows Audio549010's track-info dialog from the item's own title and description, with artist,
 * album, year and Shoutcast blank.
 */
package com.prisalix;

final class Audio549010ShowInfoRunnable implements Runnable {
	final Audio549010 outer;
	final AudioItem item;

	Audio549010ShowInfoRunnable(Audio549010 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.updateTrackInfoPlaylistName();
		// The lock screen is told here before the fields change; Audio549010TrackInfoCallback
		// tells it only after they are set.
		outer.notifyLockScreenChanged();
		
		/* Fall back to the title and description the item already has. */
		outer.trackInfoTitle =
				item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.readLasted();
		outer.showingTrackInfo = true;
			
		outer.showDialog(2);
	}
}
