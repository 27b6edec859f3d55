package com.prisalix;

import android.os.Bundle;

/**
 * An audio screen that plays Audio549025's playlist and shows track info through its own helpers
 * (Audioplayer_1613033177_dcf7ab538eMetadataListener, Audioplayer_1613033177_dcf7ab538eTrackInfoCallback, Audioplayer_1613033177_dcf7ab538eShowInfoRunnable and Audioplayer_1613033177_dcf7ab538eErrorRunnable).
 */
public class Audioplayer_1613033177_dcf7ab538e extends Audio549025 {
	// What the helpers fill in; updateInfoViews hands it to the dialog's field.
	String infoComment;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setToolbarTitle(R.string.Audioplayer_1613033177_dcf7ab538e_activity_title);
	}

	@Override
	MetadataFetchTask.Listener newMetadataListener(AudioItem item) {
		return new Audioplayer_1613033177_dcf7ab538eMetadataListener(this, item);
	}

	@Override
	TrackInfoCallback newTrackInfoCallback(AudioItem item) {
		return new Audioplayer_1613033177_dcf7ab538eTrackInfoCallback(this, item);
	}

	@Override
	Runnable newEmptyTrackInfoRunnable(AudioItem item) {
		return new Audioplayer_1613033177_dcf7ab538eShowInfoRunnable(this, item);
	}

	@Override
	Runnable newTrackInfoErrorRunnable() {
		return new Audioplayer_1613033177_dcf7ab538eErrorRunnable(this);
	}

	/**
	 * Only comment needs mapping, because the helpers write the other info fields straight into
	 * the base class. The copy runs before the base call.
	 */
	static void updateInfoViews(Audioplayer_1613033177_dcf7ab538e activity) {
		activity.infoShoutcast = activity.infoComment;
		Audio549025.updateInfoViews(activity);
	}
}
