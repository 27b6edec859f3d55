/*
 * Audio screen on Audio549025 that plugs in its own track-info helpers and shows genre where the
 * base dialog shows year. The helpers fill infoGenre, infoComment and infoLocation, then call this
 * class's updateInfoViews, which maps them onto the inherited fields before the base update.
 * onPrepareDialog renames the year heading to match.
 */
package com.prisalix;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.TextView;

/**
 * An audio screen that plays Audio549025's playlist and shows track info through its own helpers
 * (Audioplayer_1613033109_0456d4006dMetadataListener, Audioplayer_1613033109_0456d4006dTrackInfoCallback, Audioplayer_1613033109_0456d4006dShowInfoRunnable and Audioplayer_1613033109_0456d4006dErrorRunnable).
 */
public class Audioplayer_1613033109_0456d4006d extends Audio549025 {
	// What the helpers fill in; updateInfoViews hands them to the dialog's fields.
	String infoGenre;
	String infoComment;
	String infoLocation;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setToolbarTitle(R.string.Audioplayer_1613033109_0456d4006d_activity_title);
	}

	@Override
	MetadataFetchTask.Listener newMetadataListener(AudioItem item) {
		return new Audioplayer_1613033109_0456d4006dMetadataListener(this, item);
	}

	@Override
	TrackInfoCallback newTrackInfoCallback(AudioItem item) {
		return new Audioplayer_1613033109_0456d4006dTrackInfoCallback(this, item);
	}

	@Override
	Runnable newEmptyTrackInfoRunnable(AudioItem item) {
		return new Audioplayer_1613033109_0456d4006dShowInfoRunnable(this, item);
	}

	@Override
	Runnable newTrackInfoErrorRunnable() {
		return new Audioplayer_1613033109_0456d4006dErrorRunnable(this);
	}

	/**
	 * Static, so it hides rather than overrides the base method, and callers must name this class,
	 * as the helpers do. Example: infoGenre "Rock" becomes infoYear "Rock".
	 */
	static void updateInfoViews(Audioplayer_1613033109_0456d4006d activity) {
		activity.infoYear = activity.infoGenre;
		activity.infoShoutcast = activity.infoComment;
		activity.infoDescription = activity.infoLocation;
		// Qualified with Audio549025 because an unqualified call here would call this method
		// again.
		Audio549025.updateInfoViews(activity);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(R.string.label_genre);
		}
	}
}
