package com.prisalix;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.TextView;

/** Audio549025's screen and playlist, with its own title and its own track-info helpers. */
public class Audioplayer_1613031576_9ba2ee3238 extends Audio549025 {
    // What the helpers read for dialog 2 beyond the base's own fields.
    String infoGenre;
    String infoExtra;
    String infoPath;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audioplayer_1613031576_9ba2ee3238_activity_title);
    }

    /**
     * Each factory binds a new helper to this activity and, where given, the item.
     */
    @Override
    MetadataFetchTask.Listener newMetadataListener(AudioItem item) {
        return new Audioplayer_1613031576_9ba2ee3238MetadataListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1613031576_9ba2ee3238TrackInfoCallback(this, item);
    }

    @Override
    Runnable newEmptyTrackInfoRunnable(AudioItem item) {
        return new Audioplayer_1613031576_9ba2ee3238ShowInfoRunnable(this, item);
    }

    @Override
    Runnable newTrackInfoErrorRunnable() {
        return new Audioplayer_1613031576_9ba2ee3238ErrorRunnable(this);
    }

    // The helpers' fields go to the dialog's: the genre shows in the year's place.
    static void updateInfoFields(Audioplayer_1613031576_9ba2ee3238 activity) {
        activity.infoYear = activity.infoGenre;
        activity.infoShoutcast = activity.infoExtra;
        // The description shown is infoPath. Anything a helper writes straight to infoDescription
        // is overwritten here.
        activity.infoDescription = activity.infoPath;
        // The views are refreshed only after all three copies, so the dialog reads the new values.
        updateInfoViews(activity);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The label is set after the base has prepared the dialog, each time dialog 2 is prepared,
        // so the year row always reads as genre.
        if (id == DIALOG_TRACK_INFO) {
            ((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(R.string.label_genre);
        }
    }
}
