/*
 * A retained fragment starts a coin sync in the background as soon as it is created and reports
 * the outcome to its host activity through TaskCallbacks. onAttach binds the host as the callback
 * target and onDetach clears it, so anything that arrives while no host is attached is dropped.
 * The background step publishes progress before the request, then sends the result code and the
 * server's errorCode together.
 */
package com.valtetor.sudoku.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.UserMgr;
import com.valtetor.sudoku.managers.WSMgr;
import com.valtetor.sudoku.utils.WSClass;

/**
 * Syncs coins with the server. Results: 300 success, 0 skipped, -1 cancelled, -2 no response, -3
 * server error, -4 exception.
 */
public class TF_wsSyncCoins extends TF_ws {

    private TaskCallbacks callbacks;
    /**
     * Stays 0 unless the server answers with a nonzero code, and it is passed along with every
     * result.
     */
    private int errorCode = 0;
    private DummyTask task;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity does not implement
        // TaskCallbacks.
        this.callbacks = (TaskCallbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SoodexApp.recordCrashMessage(getClass().getSimpleName());
        // Retaining the instance keeps the task alive across configuration changes, and onAttach
        // rebinds callbacks to the new activity.
        setRetainInstance(true);
        task = new DummyTask();
        // Runs on the shared thread pool, so it can overlap other tasks instead of queuing behind
        // them on the serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    private class DummyTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            // Skipped with 0 when the app is not ready or there is no player index above zero.
            if(SoodexApp.isNetworkAvailable() & UserMgr.getPlayerIndex() > 0) {
                WSMgr wsMgr = new WSMgr();

                publishProgress();

                WSClass.SyncCoins requestClass;

                try {
                    requestClass = wsMgr.syncCoins();
                } catch (Exception e) {
                    SoodexApp.logException(e);

                    // errorCode stays 0 here, so the host sees -4 with 0.
                    return -4;
                }

                // Checked only after the request has returned.
                if(isCancelled()) {
                    return -1;
                }

                if(requestClass == null) {
                    return -2;
                }

                if(requestClass.errorCode != 0) {
                    // Stored so onPostExecute can forward the server's code with -3.
                    errorCode = requestClass.errorCode;

                    return -3;
                }

                if(SoodexApp.getBuildNumber() == 0) {
                    SoodexApp.loadPackageInfo();
                }

                // The sync time is saved only on success.
                SoodexApp.saveLastSyncTime(requestClass.getSyncTime());

                return 300;
            }

            return 0;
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
                callbacks.onTaskResult(result, errorCode, "css.t_WSSC");
            }
        }

        @Override
        protected void onCancelled() {
            if(callbacks != null) {
                // AsyncTask calls this instead of onPostExecute after cancellation, so the host
                // gets no result code.
                callbacks.onTaskCancelled();
            }
        }
    }
}
