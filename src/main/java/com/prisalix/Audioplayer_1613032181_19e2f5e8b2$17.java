package com.prisalix;

/* package */ final class Audioplayer_1613032181_19e2f5e8b2$17 implements TrackInfoCallback {

final Audioplayer_1613032181_19e2f5e8b2 player;
final AudioItem item;

/* package */ Audioplayer_1613032181_19e2f5e8b2$17(Audioplayer_1613032181_19e2f5e8b2 parent, AudioItem i) {
	player = parent;
	item = i;
}

@Override
public void onTrackInfoReceived(TrackInfo info) {
	// Dialog 3 is closed before dialog 2 is shown.
	player.removeDialog(3);							
	player.stopOscillatingImageView();

	player.trackName = item.name;									
	// With no info, artist, album and title become empty strings rather than keeping the previous
	// track's values.
	if (info != null) {
		player.trackArtist = info.artist;								
		player.trackAlbum = info.album;									
		player.trackTitle = info.title;									
	}
	else {
		player.trackArtist = "";									
		player.trackAlbum = "";									
		player.trackTitle = "";									
	}
	// The year is cleared on every update.
	player.trackYear = "";										
	player.trackDuration = item.duration;									
	player.updateSeekBar();									
	// The flag is set before the visibility update, which may depend on it.
	player.trackInfoAvailable = true;										
	player.setTrackMetadataLabelVisibility();						
	player.showDialog(2);									
}
}
