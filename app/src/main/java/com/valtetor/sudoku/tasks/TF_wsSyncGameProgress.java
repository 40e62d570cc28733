/*
 * Runs one game-progress sync with the web service on a background thread and reports the outcome
 * to the hosting activity. The fragment is retained across configuration changes and starts its
 * task once in onCreate, so the task outlives activity recreation. onAttach and onDetach swap the
 * callback target, and each callback checks for null because the task may finish while no activity
 * is attached. The background step yields an integer code, which onPostExecute passes on together
 * with lastErrorCode.
 */
package com.valtetor.sudoku.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.UserMgr;
import com.valtetor.sudoku.managers.WSMgr;
import com.valtetor.sudoku.utils.WSClass;

@SuppressWarnings("unused")
public class TF_wsSyncGameProgress extends TF_ws {

    /**
     * Server error code of a failed sync. It is set only when the task returns -3 and otherwise
     * stays 0.
     */
    private int lastErrorCode = 0;

    private TaskCallbacks callbacks;
    private DummyTask syncTask;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity must implement TaskCallbacks, or this cast throws.
        callbacks = (TaskCallbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SoodexApp.recordCrashMessage(this.getClass().getSimpleName());
        setRetainInstance(true);

        // Create and execute the background task.
        syncTask = new DummyTask();
        syncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    private class DummyTask extends AsyncTask<Void, Void, Integer> {
        /**
         * Result codes: 0 when offline or no player index is set, -4 when the call throws, -1 when
         * cancelled, -2 for no response, -3 for a server error and 200 for success.
         */
        @Override
        protected Integer doInBackground(Void... params) {
            // The non-short-circuit & means both isNetworkAvailable() and getPlayerIndex() are always
            // evaluated.
            if (SoodexApp.isNetworkAvailable() & UserMgr.getPlayerIndex() > 0) {
                WSMgr wsMgr = new WSMgr();
                WSClass.SyncGameProgress syncGameProgress;
                // With no values, this only makes onProgressUpdate run on the main thread, so the
                // activity learns that the sync has begun before the blocking call.
                publishProgress();
                try {
                    syncGameProgress = wsMgr.syncGameProgress();
                } catch (Exception e) {
                    SoodexApp.logException(e);
                    return -4;
                }

                if (isCancelled()) {
                    return -1;
                }

                if (syncGameProgress == null) {
                    return -2;
                }

                // error code 10 is accepted as success as well
                if (syncGameProgress.errorCode == 0 || syncGameProgress.errorCode == 10) {
                    if (SoodexApp.getBuildNumber() == 0) {
                        SoodexApp.loadPackageInfo();
                    }
                    SoodexApp.saveLastSyncTime(syncGameProgress.getSyncTime());
                    return 200;
                } else {
                    lastErrorCode = syncGameProgress.errorCode;
                    return -3;
                }
            } else {
                return 0;
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            if (callbacks != null) {
                callbacks.onTaskStarted();
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (callbacks != null) {
                callbacks.onTaskResult(result, lastErrorCode, "css.t_WSSGP");
            }
        }

        @Override
        protected void onCancelled() {
            if (callbacks != null) {
                callbacks.onTaskCancelled();
            }
        }
    }
}
