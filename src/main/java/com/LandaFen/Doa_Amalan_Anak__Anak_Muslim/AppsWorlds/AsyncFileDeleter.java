/*
 * Pairs with AudioCacheMap.deleteFile, which creates one instance per evicted file and executes it
 * with that single path; the callback passes the result on to the map's DeleteListener. Each
 * instance can run only once, as AsyncTask allows.
 */
package com.LandaFen.Doa_Amalan_Anak__Anak_Muslim.AppsWorlds;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread, then tells its callback on the main
 * thread whether it worked.
 */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public AsyncFileDeleter(final DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        // Only paths[0] is read; any further paths are ignored.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        callback.onResult(success);
    }
}
