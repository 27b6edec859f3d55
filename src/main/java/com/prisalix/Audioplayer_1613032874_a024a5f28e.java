package com.prisalix;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.TextView;

/**
 * An audio screen that plays Audio549025's playlist and shows track info through its own helpers
 * (Audioplayer_1613032874_a024a5f28e$16..$19).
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
		return new Audioplayer_1613032874_a024a5f28e$16(this, item);
	}

	@Override
	TrackInfoCallback newTrackInfoCallback(AudioItem item) {
		return new Audioplayer_1613032874_a024a5f28e$17(this, item);
	}

	@Override
	Runnable newEmptyTrackInfoRunnable(AudioItem item) {
		return new Audioplayer_1613032874_a024a5f28e$18(this, item);
	}

	@Override
	Runnable newTrackInfoErrorRunnable() {
		return new Audioplayer_1613032874_a024a5f28e$19(this);
	}

	void clearLabels() {
		clearTrackInfo(this);
	}

	void setLabels() {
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
		if (id == DIALOG_TRACK_INFO) {
			((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(R.string.label_genre);
		}
	}
}
