package com.prisalix;

final class Audioplayer_1613032181_19e2f5e8b2$18 implements Runnable {

final Audioplayer_1613032181_19e2f5e8b2 player;
final AudioItem item;

Audioplayer_1613032181_19e2f5e8b2$18(Audioplayer_1613032181_19e2f5e8b2 parent, AudioItem i) {
	player = parent;
	item = i;
}

/**
 * Fallback that shows the item's name and duration with all other metadata cleared.
 */
public void run() {									
	player.removeDialog(3);							
	player.stopOscillatingImageView();
	// Called before trackInfoAvailable is set, unlike the callback in $17, so it sees the old flag
	// value.
	player.setTrackMetadataLabelVisibility();
	player.trackName = item.name;
	player.trackArtist = "";
	player.trackAlbum = "";
	player.trackTitle = "";
	player.trackYear = "";
	player.trackDuration = item.duration;	
	player.updateSeekBar();
	player.trackInfoAvailable = true;
	player.showDialog(2);
}
}
