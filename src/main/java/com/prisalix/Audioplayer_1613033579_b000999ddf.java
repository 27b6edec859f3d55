/*
 * Audio screen on Audio549013 that supplies its own track-info helpers through the factory
 * overrides and labels the dialog's year row as genre. The helpers fill the six plain fields, and
 * updateTrackInfo copies them into the inherited trackInfo fields before calling
 * resetTrackInfoScroll.
 */
package com.prisalix;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.TextView;

/**
 * An audio screen that plays Audio549013's playlist and shows track info through its own helpers
 * (Audioplayer_1613033579_b000999ddfMetadataListener, Audioplayer_1613033579_b000999ddfTrackInfoCallback, Audioplayer_1613033579_b000999ddfShowInfoRunnable and Audioplayer_1613033579_b000999ddfErrorRunnable).
 */
public class Audioplayer_1613033579_b000999ddf extends Audio549013
{
    // What the helpers fill in; updateTrackInfo hands them to the dialog's fields.
    String title;
    String artist;
    String album;
    String genre;
    String comment;
    String path;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audioplayer_1613033579_b000999ddf_activity_title);
    }

    @Override
    MetadataFetchTask.Listener newMetadataListener(AudioItem item)
    {
        return new Audioplayer_1613033579_b000999ddfMetadataListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item)
    {
        return new Audioplayer_1613033579_b000999ddfTrackInfoCallback(this, item);
    }

    @Override
    Runnable newTrackInfoFallback(AudioItem item)
    {
        return new Audioplayer_1613033579_b000999ddfShowInfoRunnable(this, item);
    }

    @Override
    Runnable newTrackInfoFailure()
    {
        return new Audioplayer_1613033579_b000999ddfErrorRunnable(this);
    }

    void updateTrackInfo()
    {
        trackInfoTitle = title;
        trackInfoArtist = artist;
        trackInfoAlbum = album;
        // Genre is stored in the year slot: a genre of "Blues" ends up in trackInfoYear, and
        // onPrepareDialog relabels the year heading as genre.
        trackInfoYear = genre;
        trackInfoShoutcast = comment;
        // path feeds the description field, so the dialog's description shows whatever the helpers
        // put in path.
        trackInfoDescription = path;
        resetTrackInfoScroll();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Only dialog id 2 gets the genre heading; super runs first for every id.
        if (id == 2) {
            ((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(R.string.label_genre);
        }
    }
}
