package com.prisalix;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files in the background, then tells the callback on the main thread whether
 * every one of them was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        // Every path is tried even after a failure, and one failure makes the result false. With
        // no paths the result is true.
        for (String path : paths) {
            // A path that does not exist counts as a failure, because File.delete returns false
            // for it.
            if (!new File(path).delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleteResult(success);
    }
}
