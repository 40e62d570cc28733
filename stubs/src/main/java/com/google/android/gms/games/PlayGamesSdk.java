// Stand-in for the Play Games Services v2 SDK set-up; the stand-in needs no set-up.
package com.google.android.gms.games;

import android.content.Context;

public final class PlayGamesSdk {
    /**
     * The body is empty; the real SDK needs this call before any Play Games client is used.
     */
    public static void initialize(Context context) {
    }
}
