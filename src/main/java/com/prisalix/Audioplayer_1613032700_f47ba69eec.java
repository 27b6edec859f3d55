/*
 * Plugs this screen's own listener, callbacks and runnables into Audio549025's track-info flow
 * through the four factory methods, and relabels the dialog's year row as genre. The genre,
 * comment and location fields are moved by updateInfoViews into the year, Shoutcast and
 * description fields before the superclass's updateInfoViews runs, so the genre shows in the slot
 * headed year.
 */
package com.prisalix;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.TextView;

/**
 * An audio screen that plays Audio549025's playlist and shows track info through its own helpers
 * (Audioplayer_1613032700_f47ba69eecMetadataListener, Audioplayer_1613032700_f47ba69eecTrackInfoCallback, Audioplayer_1613032700_f47ba69eecShowInfoRunnable and Audioplayer_1613032700_f47ba69eecErrorRunnable).
 */
public class Audioplayer_1613032700_f47ba69eec extends Audio549025 {
	// What the helpers fill in; updateInfoViews hands them to the dialog's fields.
	String infoGenre;
	String infoComment;
	String infoLocation;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setToolbarTitle(R.string.Audioplayer_1613032700_f47ba69eec_activity_title);
	}

	@Override
	MetadataFetchTask.Listener newMetadataListener(AudioItem item) {
		return new Audioplayer_1613032700_f47ba69eecMetadataListener(this, item);
	}

	@Override
	TrackInfoCallback newTrackInfoCallback(AudioItem item) {
		return new Audioplayer_1613032700_f47ba69eecTrackInfoCallback(this, item);
	}

	@Override
	Runnable newEmptyTrackInfoRunnable(AudioItem item) {
		return new Audioplayer_1613032700_f47ba69eecShowInfoRunnable(this, item);
	}

	@Override
	Runnable newTrackInfoErrorRunnable() {
		return new Audioplayer_1613032700_f47ba69eecErrorRunnable(this);
	}

	/**
	 * The copy is one-way and happens only here, so it must follow any change to the three info
	 * fields and come before the dialog is shown.
	 */
	static void updateInfoViews(Audioplayer_1613032700_f47ba69eec activity) {
		activity.infoYear = activity.infoGenre;
		activity.infoShoutcast = activity.infoComment;
		activity.infoDescription = activity.infoLocation;
		Audio549025.updateInfoViews(activity);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Runs each time the track-info dialog is prepared, after the superclass's preparation, so
		// the heading reads genre to match what updateInfoViews put in the year field.
		if (id == DIALOG_TRACK_INFO) {
			((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(R.string.label_genre);
		}
	}
}
