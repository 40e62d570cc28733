/*
 * Warms Glide's file cache with map images for the pages around the player, on a background
 * thread. onCreate marks the fragment retained and starts a private AsyncTask on the shared thread
 * pool, and onAttach and onDetach set and clear the host callbacks and the context that the task
 * reads. The task always reports result 4 with errorCode 0 to the host, whether preloading ran,
 * was skipped for lack of network or context, or threw.
 */
package com.valtetor.sudoku.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.PageMgr;
import com.valtetor.sudoku.utils.GlideApp;

import java.util.Locale;

public class TF_mapsCache extends TF_ws {

    private TaskCallbacks callbacks;
    private int errorCode = 0;
    private DummyTask task;
    private Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement TaskCallbacks or this cast throws ClassCastException; the
        // context is kept for Glide and cleared again in onDetach.
        this.callbacks = (TaskCallbacks) context;
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SoodexApp.recordCrashMessage(getClass().getSimpleName());
        setRetainInstance(true);
        task = new DummyTask();
        // A retained instance does not repeat onCreate on a configuration change, so the task
        // starts once and keeps running while the host is recreated.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
        context = null;
    }

    private class DummyTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            // context is read on the worker thread and becomes null after onDetach; this check
            // skips preloading when no host is attached.
            if(SoodexApp.isNetworkAvailable() && context != null) {
                try {
                    int firstPageId = PageMgr.getFirstPage();
                    int lastPageId = PageMgr.getLastPage();

                    // Preload the map images of the current and the next page
                    for(int page=firstPageId; page<(firstPageId+2); page++) {
                        // Only pages above 1 and not past the last page are fetched; e.g. with
                        // firstPageId 1 and lastPageId 5 the loop visits pages 1 and 2 and loads
                        // only page 2.
                        if(page > 1 && page <= lastPageId) {
                            // The map image URL pattern is a format string, filled here with the
                            // page's map name.
                            String imageFilename = String.format(Locale.ROOT, SoodexApp.getImageUrl(SoodexApp.ImageType.MAP), PageMgr.getMapName(page));
                            // asFile() with preload() downloads into Glide's cache without
                            // decoding or showing the image.
                            GlideApp.with(context)
                                    .asFile()
                                    .load(imageFilename)
                                    .preload();
                        }
                    }
                } catch (Exception e) {
                    // Errors are logged and swallowed, so the host still receives the normal
                    // result.
                    SoodexApp.logException(e);
                }
            }

            return 4;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            if(callbacks != null) {
                callbacks.onTaskStarted();
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            if(callbacks != null) {
                callbacks.onTaskResult(result, errorCode, "css.t_MC");
            }
        }

        @Override
        protected void onCancelled() {
            if(callbacks != null) {
                callbacks.onTaskCancelled();
            }
        }
    }
}
