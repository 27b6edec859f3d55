/*
 * Shows the details dialog (id 2) for an item without lookup data. Dialog id 3 is removed and the
 * task is cleared. Only title and description are filled; the other detail fields are set to empty
 * strings.
 */
package com.prisalix;

final class Audioplayer_1613033040_2245ea23acShowInfoRunnable implements Runnable {
	final Audioplayer_1613033040_2245ea23ac outer;
    final AudioItem audioItem;
	Audioplayer_1613033040_2245ea23acShowInfoRunnable(Audioplayer_1613033040_2245ea23ac outer, AudioItem audioItem) {
		this.outer = outer;
        this.audioItem = audioItem;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
		Audioplayer_1613033040_2245ea23ac.clearTrackInfoTask(outer);
		// Unlike Audioplayer_1613033040_2245ea23acTrackInfoCallback, the reset happens before the fields are set. Both orders run before
		// showDialog.
		Audioplayer_1613033040_2245ea23ac.resetDetailsDialog(outer);
		outer.detailsTitle = audioItem.title;
		outer.detailsArtist = "";
		outer.detailsAlbum = "";
		outer.detailsGenre = "";
		outer.detailsComment = "";
		outer.detailsDescription = audioItem.description;
		// updateDetailsView runs after all detail fields are assigned, so it works from their
		// final values.
		Audioplayer_1613033040_2245ea23ac.updateDetailsView(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
