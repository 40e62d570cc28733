// Stand-in for Play Core's split install manager: every language the app offers is in this build, so a request succeeds at once (session id 0: nothing to download).
package com.google.android.play.core.splitinstall;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SplitInstallManager {
    SplitInstallManager() {
    }

    public Task<Integer> startInstall(SplitInstallRequest request) {
        // The request is never read, so its languages are not checked against anything.
        return Tasks.forResult(0);
    }

    // No session ever runs here, so a registered listener is never told of one.
    public void registerListener(SplitInstallStateUpdatedListener listener) {
    }

    public void unregisterListener(SplitInstallStateUpdatedListener listener) {
    }
}
