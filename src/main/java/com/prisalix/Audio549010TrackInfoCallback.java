/*
 * Fills Audio549010's track-info fields when a lookup finishes and shows dialog 2. A null
 * TrackInfo leaves artist, album and year blank, while title and description still come from the
 * item.
 */
package com.prisalix;

final class Audio549010TrackInfoCallback implements TrackInfoCallback {
	final Audio549010 outer;
	final AudioItem item;

	Audio549010TrackInfoCallback(Audio549010 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo tri) {
		outer.removeDialog(3);
		
		outer.updateTrackInfoPlaylistName();
		
		outer.trackInfoTitle = item.title;
		
		if(null == tri) {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		} else {
			outer.trackInfoArtist = tri.artist;
			outer.trackInfoAlbum = tri.album;
			outer.trackInfoYear = tri.year;
		}
		outer.trackInfoShoutcast = "";
		
		outer.trackInfoDescription =
				item.description;
		
		outer.readLasted();
		outer.showingTrackInfo = true;
		// Runs only after every field is set and readLasted has run.
		outer.notifyLockScreenChanged();
		outer.showDialog(2);
	}
}
