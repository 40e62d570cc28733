// Stand-in for Play Core's split install session state: the session and where it stands.
package com.google.android.play.core.splitinstall;

public abstract class SplitInstallSessionState {
    public abstract int sessionId();

    public abstract int status();
}
