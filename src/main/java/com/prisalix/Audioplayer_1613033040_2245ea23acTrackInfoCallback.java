/*
 * Fills the activity's details fields from a lookup result and opens dialog id 2, after removing
 * dialog id 3 and clearing the task.
 */
package com.prisalix;

final class Audioplayer_1613033040_2245ea23acTrackInfoCallback implements TrackInfoCallback {
	final Audioplayer_1613033040_2245ea23ac outer;
    final AudioItem audioItem;
	Audioplayer_1613033040_2245ea23acTrackInfoCallback(Audioplayer_1613033040_2245ea23ac outer, AudioItem audioItem) {
		this.outer = outer;
        this.audioItem = audioItem;
	}
	@Override
	public final void onTrackInfo(TrackInfo details) {
		outer.removeDialog(3);
		Audioplayer_1613033040_2245ea23ac.clearTrackInfoTask(outer);
		outer.detailsTitle = audioItem.title;
		// A null result leaves artist, album and genre empty instead of failing. Title and
		// description still come from the item, and comment is always empty.
		if (details == null) {
			outer.detailsArtist = "";
			outer.detailsAlbum = "";
			outer.detailsGenre = "";
		}
        else {
    		outer.detailsArtist = details.artist;
    		outer.detailsAlbum = details.album;
    		outer.detailsGenre = details.genre;
        }
		outer.detailsComment = "";
		outer.detailsDescription = audioItem.description;
		Audioplayer_1613033040_2245ea23ac.updateDetailsView(outer);
		outer.showingTrackInfo = true;
		Audioplayer_1613033040_2245ea23ac.resetDetailsDialog(outer);
		outer.showDialog(2);
	}
}
