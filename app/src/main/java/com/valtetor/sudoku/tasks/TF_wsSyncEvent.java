/*
 * Sends the player's event data to the web service on a background thread and records the returned
 * sync time. A caller may pass a specific event through setEvent, which also raises the global
 * sync flag in UserEventData; otherwise the task falls back to the event held by UserMgr. Only an
 * event that is not dirty is sent, and the results are 1100 on success, -4 on an exception, -1
 * when cancelled, -2 for no response and 0 when a precondition stops it.
 */
package com.valtetor.sudoku.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.managers.UserMgr;
import com.valtetor.sudoku.managers.WSMgr;
import com.valtetor.sudoku.utils.UserEventData;
import com.valtetor.sudoku.utils.WSClass;

@SuppressWarnings("CanBeFinal")
public class TF_wsSyncEvent extends TF_ws {

    private TaskCallbacks callbacks;
    private int errorCode = 0;
    private DummyTask task;
    private UserEventData event;

    /**
     * Takes effect only if called before doInBackground reads the field on the worker thread.
     */
    public void setEvent(UserEventData event) {
        this.event = event;

        // The flag is raised as soon as an event is given, whether or not a request goes out
        // later.
        UserEventData.setSyncFlag(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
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
            // Needs network, a player index above 0, an event manager and stored event data; if
            // any is missing the service is not contacted and 0 is returned.
            if(SoodexApp.isNetworkAvailable() && UserMgr.getPlayerIndex() > 0 && SoodexApp.getEventMgr() != null && UserMgr.getEventData() != null) {

                if(event == null) {
                    event = UserMgr.getEventData();
                }

                // A dirty event is not sent, and the task returns 0.
                if (event != null && !event.isDirty()) {
                    WSMgr wsMgr = new WSMgr();

                    publishProgress();

                    WSClass.SyncEvent requestClass;

                    try {
                        requestClass = wsMgr.syncEvent(event);
                    } catch (Exception e) {
                        SoodexApp.logException(e);
                        return -4;
                    }

                    if (isCancelled()) {
                        return -1;
                    }

                    if (requestClass == null) {
                        return -2;
                    }

                    // The response's error code is not read: any non-null response saves the sync
                    // time and returns 1100, and the errorCode reported to the host stays 0.
                    SoodexApp.saveLastSyncTime(requestClass.getSyncTime());

                    return 1100;
                }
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
                callbacks.onTaskResult(result, errorCode, "css.t_WSSE");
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
