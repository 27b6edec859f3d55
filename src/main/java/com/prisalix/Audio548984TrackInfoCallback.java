/*
 * Receives the result of a track-info lookup for one AudioItem, copies artist, album and year into
 * the activity when a result arrived, and then opens dialog 2 with the item's own title and
 * description.
 */
package com.prisalix;

final class Audio548984TrackInfoCallback implements TrackInfoCallback {
	final Audio548984 outer;
	final AudioItem item;

	Audio548984TrackInfoCallback(Audio548984 audio548984, AudioItem audioitem) {
		super();
		outer = audio548984;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		outer.removeDialog(3);
		outer.closeCurrentTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		if (trackinfo != null) {
			outer.trackInfoArtist = trackinfo.artist;
			outer.trackInfoAlbum = trackinfo.album;
			outer.trackInfoYear = trackinfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.concatenateTitleAndDescription();
		outer.showingTrackInfo = true;
		outer.dismissPlaybackDialog();
		outer.showDialog(2);
		
	}
}
