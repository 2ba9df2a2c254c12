package com.collage.lib.editor.core.helper;

import android.os.AsyncTask;

/**
 * Background work: onPreExecute and onPostExecute run on the main thread, doInBackground off it.
 */
public abstract class BaseTask<P, G, R> extends AsyncTask<P, G, R> {

    @Override
    public void onPreExecute() {
    }

    @Override
    public void onPostExecute(R result) {
    }
}
