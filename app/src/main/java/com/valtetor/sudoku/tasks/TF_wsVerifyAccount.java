/*
 * Runs the account check in a retained fragment. onCreate starts an AsyncTask on the thread pool
 * that calls WSMgr.verifyAccount, announces the start through onProgressUpdate and reports through
 * TaskCallbacks whenever a host is attached. Any answer from the server yields 1300, so the host
 * must read errorCode to tell success from a server error. The answer body is handed to SDX_Login
 * from the background thread.
 */
package com.valtetor.sudoku.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.gui.SDX_Login;
import com.valtetor.sudoku.managers.WSMgr;
import com.valtetor.sudoku.utils.WSClass;

/**
 * Asks the server which players belong to the signed-in account and to the saved e-mail, and hands
 * the answer to the login dialog. Result 1300 with the server's code, 0 offline, -1 cancelled, -2
 * no response, -4 exception.
 */
public class TF_wsVerifyAccount extends TF_ws {

    private TaskCallbacks callbacks;
    /**
     * Copied from every answer, so it holds 0 on success and the server's code otherwise. It stays
     * 0 for results 0, -1, -2 and -4.
     */
    private int errorCode = 0;
    private DummyTask task;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement TaskCallbacks, or this cast throws ClassCastException.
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

                // With no values, this only triggers onProgressUpdate on the main thread so the
                // host can show that the request started.
                publishProgress();

                WSClass.VerifyAccount requestClass;

                try {
                    requestClass = wsMgr.verifyAccount();
                } catch (Exception e) {
                    SoodexApp.logException(e);
                    return -4;
                }

                // A cancelled run discards the answer. AsyncTask then calls onCancelled instead of
                // onPostExecute.
                if(isCancelled()) {
                    return -1;
                }

                if(requestClass == null) {
                    return -2;
                }

                errorCode = requestClass.errorCode;

                // Saving needs both a zero code and a body. A code-0 answer without a body still
                // returns 1300 but saves nothing, not even the sync time.
                if(errorCode == 0 && requestClass.body != null) {
                    SDX_Login.saveVerifyResult(requestClass.body);
                    SoodexApp.saveLastSyncTime(requestClass.getSyncTime());
                }

                return 1300;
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
                callbacks.onTaskResult(result, errorCode, "css.t_WSVA");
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
