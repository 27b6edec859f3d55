package com.prisalix;

/**
 * Both fields are final and set once, so this always shows the same item.
 */
final class Audioplayer_1613032181_19e2f5e8b2ShowInfoRunnable implements Runnable {

final Audioplayer_1613032181_19e2f5e8b2 player;
final AudioItem item;

Audioplayer_1613032181_19e2f5e8b2ShowInfoRunnable(Audioplayer_1613032181_19e2f5e8b2 parent, AudioItem i) {
	player = parent;
	item = i;
}

/**
 * Fallback that shows the item's title and description with all other metadata cleared.
 */
public void run() {									
	player.removeDialog(3);							
	player.clearTrackInfoTask();
	// The item is cleared before showingTrackInfo is set, unlike the callback in Audioplayer_1613032181_19e2f5e8b2TrackInfoCallback.
	player.clearTrackInfoItem();
	player.trackName = item.title;
	player.trackArtist = "";
	player.trackAlbum = "";
	// The tag title is blanked while trackName keeps the item's title, so the Title row shows
	// empty.
	player.trackTitle = "";
	player.trackYear = "";
	player.trackDuration = item.description;	
	player.showTrackFields();
	player.showingTrackInfo = true;
	player.showDialog(2);
}
}
