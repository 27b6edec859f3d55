package com.prisalix;

import android.os.Bundle;

/** Audio549025's screen and playlist, with its own title and its own track-info helpers. */
public class Audioplayer_1613032336_77b9260aa7 extends Audio549025 {
	// What the helpers set for dialog 2 beyond the base's own fields.
	String infoComment;
	String infoPath;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setToolbarTitle(R.string.Audioplayer_1613032336_77b9260aa7_activity_title);
	}

	@Override
	MetadataFetchTask.Listener newMetadataListener(AudioItem item) {
		return new Audioplayer_1613032336_77b9260aa7MetadataListener(this, item);
	}

	@Override
	TrackInfoCallback newTrackInfoCallback(AudioItem item) {
		return new Audioplayer_1613032336_77b9260aa7TrackInfoCallback(this, item);
	}

	@Override
	Runnable newEmptyTrackInfoRunnable(AudioItem item) {
		return new Audioplayer_1613032336_77b9260aa7ShowInfoRunnable(this, item);
	}

	@Override
	Runnable newTrackInfoErrorRunnable() {
		return new Audioplayer_1613032336_77b9260aa7ErrorRunnable(this);
	}

	// The helpers' fields go to the dialog's.
	static void updateInfoViews(Audioplayer_1613032336_77b9260aa7 activity) {
		activity.infoShoutcast = activity.infoComment;
		activity.infoDescription = activity.infoPath;
		// The two copies come before the base call, so infoShoutcast and infoDescription already
		// hold this item's values when it runs.
		Audio549025.updateInfoViews(activity);
	}
}
