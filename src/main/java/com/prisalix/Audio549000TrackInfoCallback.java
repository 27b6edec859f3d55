/*
 * Applies a track-info lookup result for one AudioItem to the Audio549000 activity and shows
 * dialog 2; artist, album and year come from the result or are blanked when it is null.
 */
package com.prisalix;

final class Audio549000TrackInfoCallback implements TrackInfoCallback {
	final Audio549000 outer;
	final AudioItem item;

	Audio549000TrackInfoCallback(Audio549000 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		outer.removeDialog(3);
		outer.closeDatabase();
		outer.trackInfoTitle = item.title;
		if (result != null) {
			outer.trackInfoArtist = result.artist;
			outer.trackInfoAlbum = result.album;
			outer.trackInfoYear = result.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.setRotatable();
		outer.showingTrackInfo = true;
		// Here updatePlayingNotification runs after the fields are filled; the fallback runnable
		// calls it before.
		outer.updatePlayingNotification();
		outer.showDialog(2);
	}
}
