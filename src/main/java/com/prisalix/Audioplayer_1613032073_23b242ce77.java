package com.prisalix;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.TextView;

/** Audio549025's screen and playlist, with its own title and its own track-info helpers. */
public class Audioplayer_1613032073_23b242ce77 extends Audio549025 {
	// What the helpers set for dialog 2 beyond the base's own fields.
	String infoGenre;
	String infoComment;
	String infoFileName;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setToolbarTitle(R.string.Audioplayer_1613032073_23b242ce77_activity_title);
	}

	@Override
	MetadataFetchTask.Listener newMetadataListener(AudioItem item) {
		return new Audioplayer_1613032073_23b242ce77MetadataListener(this, item);
	}

	@Override
	TrackInfoCallback newTrackInfoCallback(AudioItem item) {
		return new Audioplayer_1613032073_23b242ce77TrackInfoCallback(this, item);
	}

	@Override
	Runnable newEmptyTrackInfoRunnable(AudioItem item) {
		return new Audioplayer_1613032073_23b242ce77ShowInfoRunnable(this, item);
	}

	@Override
	Runnable newTrackInfoErrorRunnable() {
		return new Audioplayer_1613032073_23b242ce77ErrorRunnable(this);
	}

	// The helpers' fields go to the dialog's: the genre shows in the year's place.
	static void updateInfoViews(Audioplayer_1613032073_23b242ce77 activity) {
		activity.infoYear = activity.infoGenre;
		activity.infoShoutcast = activity.infoComment;
		// The description shown is infoFileName. A helper that writes infoDescription directly
		// would be overwritten here.
		activity.infoDescription = activity.infoFileName;
		// This call is qualified with Audio549025 on purpose. An unqualified call would resolve to
		// this method and recurse without end.
		Audio549025.updateInfoViews(activity);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// The heading is relabelled after the base preparation, each time dialog 2 is prepared.
		if (id == DIALOG_TRACK_INFO) {
			((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(R.string.label_genre);
		}
	}
}
