/*
 * Audio screen built on Audio549025 that supplies its own four track-info helpers through the
 * factory overrides and shows genre in the dialog's year slot. The helpers write infoGenre and
 * infoComment. setLabels then copies them into the inherited infoYear and infoShoutcast before
 * updateInfoViews runs, and onPrepareDialog renames the year heading to match.
 */
package com.prisalix;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.TextView;

/**
 * An audio screen that plays Audio549025's playlist and shows track info through its own helpers
 * (Audioplayer_1613032874_a024a5f28eMetadataListener, Audioplayer_1613032874_a024a5f28eTrackInfoCallback, Audioplayer_1613032874_a024a5f28eShowInfoRunnable and Audioplayer_1613032874_a024a5f28eErrorRunnable).
 */
public class Audioplayer_1613032874_a024a5f28e extends Audio549025 {
	// What the helpers fill in; setLabels hands them to the dialog's fields.
	String infoGenre;
	String infoComment;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setToolbarTitle(R.string.Audioplayer_1613032874_a024a5f28e_activity_title);
	}

	@Override
	MetadataFetchTask.Listener newMetadataListener(AudioItem item) {
		return new Audioplayer_1613032874_a024a5f28eMetadataListener(this, item);
	}

	@Override
	TrackInfoCallback newTrackInfoCallback(AudioItem item) {
		return new Audioplayer_1613032874_a024a5f28eTrackInfoCallback(this, item);
	}

	@Override
	Runnable newEmptyTrackInfoRunnable(AudioItem item) {
		return new Audioplayer_1613032874_a024a5f28eShowInfoRunnable(this, item);
	}

	@Override
	Runnable newTrackInfoErrorRunnable() {
		return new Audioplayer_1613032874_a024a5f28eErrorRunnable(this);
	}

	void clearLabels() {
		clearTrackInfo(this);
	}

	void setLabels() {
		// Example: a genre of "Jazz" ends up in infoYear, so the year row shows "Jazz" under the
		// genre heading set in onPrepareDialog.
		infoYear = infoGenre;
		infoShoutcast = infoComment;
		updateInfoViews(this);
	}

	void setControlEnablement() {
		prepareTrackInfo(this);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// The heading change comes after super and only for DIALOG_TRACK_INFO.
		if (id == DIALOG_TRACK_INFO) {
			((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(R.string.label_genre);
		}
	}
}
