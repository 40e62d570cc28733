// Stand-in for Play Core's split install session status codes.
package com.google.android.play.core.splitinstall.model;

public class SplitInstallSessionStatus {
    public static final int INSTALLED = 5;
    public static final int FAILED = 6;
    public static final int CANCELED = 7;
}
