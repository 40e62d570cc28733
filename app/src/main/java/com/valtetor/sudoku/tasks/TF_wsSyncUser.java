/*
 * Runs the user sync in a retained fragment. onCreate starts an AsyncTask on the thread pool. Its
 * background step calls WSMgr.syncUser and turns the outcome into a result code, and its
 * main-thread steps report to the host activity through TaskCallbacks. The host is attached and
 * detached as it is recreated, so each callback first checks that callbacks is still set.
 * setRetainInstance keeps the fragment, and with it the running task and errorCode, across that
 * recreation.
 */
package com.valtetor.sudoku.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.WSMgr;
import com.valtetor.sudoku.utils.WSClass;

import java.text.DateFormat;
import java.util.Date;

/**
 * Registers the player with the server, or finds it again; WSMgr saves the player index it gives.
 * Results: 500 success, 0 offline, -1 cancelled, -2 no response, -3 server error, -4 exception.
 */
public class TF_wsSyncUser extends TF_ws {

    private TaskCallbacks callbacks;
    /**
     * Set only when the answer carries a non-zero server code, which goes with result -3.
     * Otherwise it stays 0 and onTaskResult receives 0.
     */
    private int errorCode = 0;
    private DummyTask task;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement TaskCallbacks; any other context fails here with a
        // ClassCastException.
        this.callbacks = (TaskCallbacks) context;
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
            if(SoodexApp.isNetworkAvailable()) {
                WSMgr wsMgr = new WSMgr();

                // publishProgress with no values only makes onProgressUpdate run on the main
                // thread, so the host learns that the request has begun. It is reached only with a
                // network, so an offline run never reports a start.
                publishProgress();

                WSClass.SyncUser requestClass;

                try {
                    requestClass = wsMgr.syncUser();
                } catch (Exception e) {
                    SoodexApp.logException(e);
                    return -4;
                }

                // Cancelling does not stop the request; its answer is dropped here instead.
                // AsyncTask then calls onCancelled rather than onPostExecute, so -1 never reaches
                // onTaskResult.
                if(isCancelled()) {
                    return -1;
                }

                if(requestClass == null) {
                    return -2;
                }

                if(requestClass.errorCode != 0) {
                    errorCode = requestClass.errorCode;
                    return -3;
                }

                // The sync time is kept twice: raw, and as a string in the device's default locale
                // with short date and time styles, so the stored text differs from one locale to
                // another.
                SoodexApp.saveLastSyncTime(requestClass.getSyncTime());
                SoodexApp.getSpMgr().putString("sp_us003",
                        DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(requestClass.getSyncTime())));

                return 500;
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
                callbacks.onTaskResult(result, errorCode, "css.t_WSSU");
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
