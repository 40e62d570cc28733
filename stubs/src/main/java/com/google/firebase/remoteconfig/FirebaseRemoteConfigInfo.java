// Stand-in for Firebase Remote Config's fetch information.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigInfo {
    private final long fetchTimeMillis;

    FirebaseRemoteConfigInfo(long fetchTimeMillis) {
        this.fetchTimeMillis = fetchTimeMillis;
    }

    /** -1: nothing was ever fetched. */
    public long getFetchTimeMillis() {
        return fetchTimeMillis;
    }
}
