/*
 * Copies a TrackInfo result and the item's title and description into the track fields, refreshes
 * the display, then swaps the progress dialog for the info dialog.
 */
package com.prisalix;

final class Audioplayer_1613032485_f52d183cffTrackInfoCallback implements TrackInfoCallback {
	final Audioplayer_1613032485_f52d183cff outer;

	Audioplayer_1613032485_f52d183cffTrackInfoCallback(Audioplayer_1613032485_f52d183cff param, AudioItem audioitem) {
		super();
		outer = param;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		outer.removeDialog(Audio548943.TRACK_PROGRESS_DIALOG);
		outer.clearTrackInfoTask();
		outer.trackTitle = item.title;
		if (trackinfo != null) {
			outer.trackArtist = trackinfo.artist;
			outer.trackAlbum = trackinfo.album;
			outer.trackYear = trackinfo.year;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		// trackGenre feeds the extra line via refreshDisplay and is always blank here; null info
		// blanks artist, album and year too.
		outer.trackGenre = "";
		outer.trackPath = item.description;
		outer.refreshDisplay();
		outer.showingTrackInfo = true;
		outer.clearTrackInfoItem();
		outer.showDialog(Audio548943.TRACK_INFO_DIALOG);
	}

	final AudioItem item;
}
