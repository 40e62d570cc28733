/*
 * Runs the handshake on the shared thread pool as soon as the fragment is created and maps the
 * outcome to one result code plus the server's error code. The fragment is retained, so the task
 * outlives activity recreation, and callbacks go to whichever activity is attached at the time.
 */
package com.valtetor.sudoku.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.WSMgr;
import com.valtetor.sudoku.utils.WSClass;

/**
 * Greets the server, which needs no player. Results: 100 success, 2 a newer build exists, 3 the
 * game moved to another package (kept in "sp_np001"), 0 offline, -1 cancelled, -2 no response, -3
 * server error (50 maintenance, 100 obsolete version), -4 exception.
 */
public class TF_wsHandShake extends TF_ws {

    private TaskCallbacks callbacks;
    private int errorCode = 0;
    private DummyTask task;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement TaskCallbacks; any other host throws ClassCastException
        // here.
        this.callbacks = (TaskCallbacks) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SoodexApp.recordCrashMessage(getClass().getSimpleName());
        // Keeping the instance across configuration changes stops onCreate from starting a second
        // task.
        setRetainInstance(true);
        task = new DummyTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that results arriving while no activity is attached are dropped, not sent to
        // a destroyed one.
        callbacks = null;
    }

    private class DummyTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            if(SoodexApp.isNetworkAvailable()) {
                WSMgr wsMgr = new WSMgr();

                // Fires onTaskStarted on the main thread, and only once the network check has
                // passed.
                publishProgress();

                WSClass.HandShake requestClass;

                try {
                    requestClass = wsMgr.handShake();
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

                if(requestClass.errorCode != 0) {
                    // Kept in the field so onPostExecute can pass it on as serverResult; every
                    // other outcome reports 0.
                    errorCode = requestClass.errorCode;
                    return -3;
                }

                SoodexApp.saveLastSyncTime(requestClass.getSyncTime());

                // Checked before the build number, so a moved package wins over a newer build.
                if(requestClass.newPackage != null) {
                    SoodexApp.getSpMgr().putString("sp_np001", requestClass.newPackage);
                    return 3;
                }

                if(requestClass.buildNumber > SoodexApp.getBuildNumber()) {
                    return 2;
                }

                return 100;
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
                callbacks.onTaskResult(result, errorCode, "css.t_WSHS");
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
