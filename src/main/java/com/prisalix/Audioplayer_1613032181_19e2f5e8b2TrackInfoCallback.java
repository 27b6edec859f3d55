/*
 * Fills the player's track fields from a TrackInfo result and the remembered item, then replaces
 * dialog 3 with dialog 2 showing them; a null result leaves only the item's title and description.
 */
package com.prisalix;

/* package */ final class Audioplayer_1613032181_19e2f5e8b2TrackInfoCallback implements TrackInfoCallback {

final Audioplayer_1613032181_19e2f5e8b2 player;
final AudioItem item;

/* package */ Audioplayer_1613032181_19e2f5e8b2TrackInfoCallback(Audioplayer_1613032181_19e2f5e8b2 parent, AudioItem i) {
	player = parent;
	item = i;
}

@Override
public void onTrackInfo(TrackInfo info) {
	player.removeDialog(3);							
	player.clearTrackInfoTask();

	player.trackName = item.title;									
	if (info != null) {
		player.trackArtist = info.artist;								
		player.trackAlbum = info.album;									
		// info.title lands in the year slot via showTrackFields, and onPrepareDialog relabels that
		// heading, so a tag title "Intro" shows under label_title.
		player.trackTitle = info.title;									
	}
	else {
		player.trackArtist = "";									
		player.trackAlbum = "";									
		player.trackTitle = "";									
	}
	player.trackYear = "";										
	player.trackDuration = item.description;									
	player.showTrackFields();									
	// The flag is set before the item is cleared.
	player.showingTrackInfo = true;										
	player.clearTrackInfoItem();						
	player.showDialog(2);									
}
}
