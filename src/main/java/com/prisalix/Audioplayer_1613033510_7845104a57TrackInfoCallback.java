/*
 * Runs when a track-info lookup ends and feeds the owner's track fields, so they are all written
 * before updateTrackInfo copies them and the dialog is shown.
 */
package com.prisalix;

/**
 * Fills the owner's track fields from the result, then shows dialog 2, after closing dialog 3.
 */
final class Audioplayer_1613033510_7845104a57TrackInfoCallback implements TrackInfoCallback {
	final Audioplayer_1613033510_7845104a57 owner;
	final AudioItem item;
	Audioplayer_1613033510_7845104a57TrackInfoCallback(Audioplayer_1613033510_7845104a57 audioplayer,
			AudioItem audioitem) {
		owner = audioplayer;
		item = audioitem;
	}


	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(Audio548943.TRACK_PROGRESS_DIALOG);
		owner.clearTrackInfoTask();
		owner.trackTitle = item.title;
		// A null result still shows the dialog; the empty strings replace artist, album and genre
		// left in the owner's fields by the last track.
		if (trackinfo != null) {
			owner.trackArtist = trackinfo.artist;
			owner.trackAlbum = trackinfo.album;
			owner.trackGenre = trackinfo.genre;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackGenre = "";
		}
		// The comment is emptied on every call, whatever the result holds.
		owner.trackComment = "";
		owner.trackLocation = item.description;
		// Must follow all the field writes above, because it copies them into the dialog's fields.
		owner.updateTrackInfo();
		owner.showingTrackInfo = true;
		owner.clearTrackInfoItem();
		owner.showDialog(Audio548943.TRACK_INFO_DIALOG);
	}
}
