/*
 * Abstract base giving the task fragments one contract: onTaskStarted when work begins,
 * onTaskResult with a task code, a server code and the tag, and onTaskCancelled.
 */
package com.valtetor.sudoku.tasks;

import androidx.fragment.app.Fragment;

/**
 * Base of the retained task fragments that MainActivity.runTaskFragment adds under a tag. Each task
 * runs its work in the background and reports to the host activity through TaskCallbacks; the tag
 * it reports is the one it was added under, so the host can remove it.
 */
public abstract class TF_ws extends Fragment {

    public interface TaskCallbacks {

        void onTaskStarted();

        void onTaskResult(int taskResult, int serverResult, String fragmentName);

        void onTaskCancelled();
    }
}
