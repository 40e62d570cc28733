/*
 * Synchronizes the daily challenge progress of a signed-in player with the web service on a
 * background thread. After publishProgress tells the host the request started, each outcome gets
 * its own code: -4 when the call throws, -1 when cancelled, -2 for no response, -3 for a server
 * error, 400 on success, and 0 when missing network or player index stops it before any request. A
 * response with error code 10 takes the success path.
 */
package com.valtetor.sudoku.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.UserMgr;
import com.valtetor.sudoku.managers.WSMgr;
import com.valtetor.sudoku.utils.WSClass;

public class TF_wsSyncDCProgress extends TF_ws {

    private TaskCallbacks callbacks;
    private int errorCode = 0;
    private DummyTask task;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity must implement TaskCallbacks; the reference is dropped in onDetach so a
        // destroyed activity is not called.
        this.callbacks = (TaskCallbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SoodexApp.recordCrashMessage(getClass().getSimpleName());
        setRetainInstance(true);
        task = new DummyTask();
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
            // Requires network and a player index above 0; otherwise 0 is returned and the host
            // never gets onTaskStarted.
            if(SoodexApp.isNetworkAvailable() & UserMgr.getPlayerIndex() > 0) {
                WSMgr wsMgr = new WSMgr();

                publishProgress();

                WSClass.SyncDailyChallenge requestClass;

                try {
                    requestClass = wsMgr.syncDailyChallenge();
                } catch (Exception e) {
                    SoodexApp.logException(e);

                    return -4;
                }

                if(isCancelled()) {
                    return -1;
                }

                if(requestClass == null) {
                    return -2;
                }

                // Error code 10 goes on to save the sync time and return 400; any other non-zero
                // code is stored and gives -3.
                if(requestClass.errorCode != 0 && requestClass.errorCode != 10) {
                    errorCode = requestClass.errorCode;

                    return -3;
                }

                // Package info is loaded when the build number is still 0, before the sync time is
                // saved.
                if(SoodexApp.getBuildNumber() == 0) {
                    SoodexApp.loadPackageInfo();
                }

                SoodexApp.saveLastSyncTime(requestClass.getSyncTime());

                return 400;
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
                // errorCode stays 0 unless the -3 path set it.
                callbacks.onTaskResult(result, errorCode, "css.t_WSSDCP");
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
