/*
 * Posts the link request on the shared thread pool when the fragment is created and reports to the
 * attached activity. Unlike the handshake, every answer that arrives returns the same result,
 * leaving the host to act on the server's code.
 */
package com.valtetor.sudoku.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.WSMgr;
import com.valtetor.sudoku.utils.WSClass;

/**
 * Links the saved e-mail to the player. Result 1400 with the server's code (1402 when the link
 * fails), 0 offline, -1 cancelled, -2 no response, -4 exception.
 */
public class TF_wsLinkAccount extends TF_ws {

    private TaskCallbacks callbacks;
    private int errorCode = 0;
    private DummyTask task;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement TaskCallbacks, or this cast throws.
        this.callbacks = (TaskCallbacks) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SoodexApp.recordCrashMessage(getClass().getSimpleName());
        // Retained so a configuration change does not start the link again.
        setRetainInstance(true);
        task = new DummyTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Results that finish while detached are dropped.
        callbacks = null;
    }

    private class DummyTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            if(SoodexApp.isNetworkAvailable()) {
                WSMgr wsMgr = new WSMgr();

                publishProgress();

                WSClass.LinkAccount requestClass;

                try {
                    requestClass = wsMgr.linkAccount();
                } catch (Exception e) {
                    SoodexApp.logException(e);
                    return -4;
                }

                // Checked only after the call returns, so the request may already have reached the
                // server.
                if(isCancelled()) {
                    return -1;
                }

                if(requestClass == null) {
                    return -2;
                }

                // Stored whatever its value: 0 means the link worked, and any other value is
                // passed on as serverResult.
                errorCode = requestClass.errorCode;

                if(errorCode == 0) {
                    // The sync time is saved only for a successful link.
                    SoodexApp.saveLastSyncTime(requestClass.getSyncTime());
                }

                return 1400;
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
                callbacks.onTaskResult(result, errorCode, "css.t_WSLA");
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
