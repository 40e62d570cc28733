/*
 * Asks the web service to delete the signed-in player's account on a background thread and reports
 * the outcome to the host activity. publishProgress is called before the request so the host gets
 * onTaskStarted; the task then returns 600 when the service answers without error and 666 in every
 * other case, passing any server error code through errorCode. On success it loads package info if
 * the build number is still 0 and stores the server's sync time.
 */
package com.valtetor.sudoku.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.UserMgr;
import com.valtetor.sudoku.managers.WSMgr;
import com.valtetor.sudoku.utils.WSClass;

public class TF_wsDeleteAccount extends TF_ws {

    private TaskCallbacks callbacks;
    private int errorCode = 0;
    private DummyTask task;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity must implement TaskCallbacks; callbacks are bound again each time the
        // retained fragment is attached to a new activity.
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
            // Requires network and a player index above 0; otherwise no request is made and 666 is
            // returned.
            if(SoodexApp.isNetworkAvailable() & UserMgr.getPlayerIndex() > 0) {
                WSMgr wsMgr = new WSMgr();

                // Runs onProgressUpdate on the UI thread, which tells the host that the request
                // has started.
                publishProgress();

                WSClass.DeleteAccount requestClass;

                try {
                    requestClass = wsMgr.deleteAccount();
                } catch (Exception e) {
                    SoodexApp.logException(e);

                    return 666;
                }

                // A cancelled task returns early, and AsyncTask then calls onCancelled instead of
                // onPostExecute.
                if(isCancelled()) {
                    return 666;
                }

                if(requestClass == null) {
                    return 666;
                }

                if(requestClass.errorCode != 0) {
                    // Stored in the field so that onPostExecute can pass the server's code along
                    // with 666.
                    errorCode = requestClass.errorCode;

                    return 666;
                }

                if(SoodexApp.getBuildNumber() == 0) {
                    SoodexApp.loadPackageInfo();
                }

                // The sync time is saved only on this success path.
                SoodexApp.saveLastSyncTime(requestClass.getSyncTime());

                return 600;
            }

            return 666;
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
                callbacks.onTaskResult(result, errorCode, "css.t_WSDA");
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
