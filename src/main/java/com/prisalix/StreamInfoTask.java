package com.prisalix;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a track that is not bundled: a remote file by its URL, or a file by its path. */
public class StreamInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public StreamInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        // Only the first argument is read.
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A URL needs the headers overload. Any other string is taken as a file path.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Released on every path. The tags were copied into TrackInfo before this runs.
                retriever.release();
            } catch (IOException ignored) {
                // The tags are read already.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // AsyncTask skips this after a cancel, so a cancelled task never reaches the callback.
        callback.onTrackInfo(info);
    }
}
