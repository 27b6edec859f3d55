package com.prisalix;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled track, opened by the screen with AssetManager.openFd; closes the descriptor. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read.
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An openFd descriptor points into the whole APK, so the offset and length pick out
            // this track's bytes.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // A source the retriever cannot read gives null, and the callback then gets null.
            return null;
        } finally {
            try {
                // The retriever is released before the descriptor it reads from is closed.
                retriever.release();
                descriptor.close();
            } catch (IOException ignored) {
                // Nothing is left to do with a descriptor that does not close.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
