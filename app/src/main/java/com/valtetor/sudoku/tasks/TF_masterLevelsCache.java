/*
 * Makes sure the levels of the page after the player's current one exist in the local database,
 * creating them on a background thread. It works out the first level of that next page, queries
 * tbl1 for that id and, when no row comes back, calls ensureLevel for each qualifying level from
 * the current one to the end of that page. The lifecycle is the retained-fragment pattern: the
 * task starts from onCreate, host callbacks are set in onAttach and cleared in onDetach, and
 * result 4 is reported on completion.
 */
package com.valtetor.sudoku.tasks;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;

import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.db.DBManager;
import com.valtetor.sudoku.managers.PageMgr;
import com.valtetor.sudoku.managers.UserMgr;

public class TF_masterLevelsCache extends TF_ws {

    private TaskCallbacks callbacks;
    private int errorCode = 0;
    private DummyTask task;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
            // Pages hold 25 levels here: if getPageForLevel returns 1 for the current level, the
            // next page starts at (1 + 1) * 25 = 50.
            int firstLevelInPage = ((PageMgr.getPageForLevel(UserMgr.getCurrentLevel()) + 1) * 25);
            int maxLevel = PageMgr.getTotalLevels();

            // Nothing is done when that first level lies beyond the total level count.
            if(firstLevelInPage <= maxLevel) {
                try {
                    String query = "SELECT _id FROM tbl1 WHERE _id = " + String.valueOf(firstLevelInPage);
                    Cursor cursor = DBManager.getInstance().rawQuery(query);

                    // Levels of the next page are not stored yet
                    if(cursor == null || cursor.isClosed() || cursor.isAfterLast()) {
                        // Reached when the probe query found no row; e.g. with current level 30
                        // and probe level 50, lastLevelInPage is 75 and the loop steps through
                        // levels 30 to 74.
                        int lastLevelInPage = firstLevelInPage + 25;
                        int currentLevel = UserMgr.getCurrentLevel();

                        while(currentLevel < lastLevelInPage && firstLevelInPage < maxLevel) {
                            // ensureLevel is only called for levels above 400; lower levels in the
                            // range are stepped over without a database call.
                            if(currentLevel > 400) {
                                DBManager.getInstance().ensureLevel(currentLevel);
                            }

                            currentLevel++;
                        }
                    }
                } catch(Exception e) {
                    // Query or insert errors are only logged; the result code stays the same.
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
                callbacks.onTaskResult(result, errorCode, "css.t_MLC");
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
