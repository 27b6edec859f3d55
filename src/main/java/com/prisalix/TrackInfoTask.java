package com.prisalix;

import android.os.AsyncTask;

/**
 * A track-info task: the screens keep the running one (stream metadata or file tags) in one field and
 * cancel it when the progress dialog is cancelled or the screen goes away. Results are delivered on the
 * main thread, and none after a cancel.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
