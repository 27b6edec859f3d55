package com.prisalix;

import android.os.Bundle;

/** Audio549025's screen and playlist, with its own title and its own track-info helpers. */
public class Audioplayer_1613032577_2c316f3e67 extends Audio549025 {
	// What the helpers set for dialog 2 beyond the base's own fields.
	String infoComment;
	/**
	 * infoLocation is copied to infoDescription by updateInfoViews.
	 */
	String infoLocation;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setToolbarTitle(R.string.Audioplayer_1613032577_2c316f3e67_activity_title);
	}

	@Override
	MetadataFetchTask.Listener newMetadataListener(AudioItem item) {
		return new Audioplayer_1613032577_2c316f3e67MetadataListener(this, item);
	}

	@Override
	TrackInfoCallback newTrackInfoCallback(AudioItem item) {
		return new Audioplayer_1613032577_2c316f3e67TrackInfoCallback(this, item);
	}

	@Override
	Runnable newEmptyTrackInfoRunnable(AudioItem item) {
		return new Audioplayer_1613032577_2c316f3e67ShowInfoRunnable(this, item);
	}

	@Override
	Runnable newTrackInfoErrorRunnable() {
		return new Audioplayer_1613032577_2c316f3e67ErrorRunnable(this);
	}

	// The helpers' fields go to the dialog's.
	static void updateInfoViews(Audioplayer_1613032577_2c316f3e67 activity) {
		activity.infoShoutcast = activity.infoComment;
		activity.infoDescription = activity.infoLocation;
		// The copies come first, so infoShoutcast and infoDescription already hold the new values
		// when the base method runs.
		Audio549025.updateInfoViews(activity);
	}
}
