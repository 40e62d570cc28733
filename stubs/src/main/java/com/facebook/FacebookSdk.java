// Stand-in for the Facebook SDK: keeps its start-up and data-collection flags, nothing more.
package com.facebook;

public final class FacebookSdk {
    private static boolean initialized;
    private static boolean autoInitEnabled;
    private static boolean autoLogAppEventsEnabled;
    private static boolean advertiserIDCollectionEnabled;

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    public static void setAutoInitEnabled(boolean enabled) {
        autoInitEnabled = enabled;
    }

    /**
     * Only sets the flag isInitialized reads; nothing else starts here, unlike the Facebook SDK.
     */
    public static synchronized void fullyInitialize() {
        initialized = true;
    }

    public static void setAutoLogAppEventsEnabled(boolean enabled) {
        autoLogAppEventsEnabled = enabled;
    }

    public static void setAdvertiserIDCollectionEnabled(boolean enabled) {
        advertiserIDCollectionEnabled = enabled;
    }
}
