// Stand-in for the Play Install Referrer details (never handed out: the service is not supported here).
package com.android.installreferrer.api;

public class ReferrerDetails {
    private String installReferrer;

    public String getInstallReferrer() {
        return installReferrer;
    }
}
