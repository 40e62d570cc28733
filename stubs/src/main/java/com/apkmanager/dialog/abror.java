// Stand-in for outside code that MainActivity calls first on start-up; nobody serves it, so it does nothing.
package com.apkmanager.dialog;

import android.app.Activity;

public class abror {
    public static void sD(Activity activity) {
    }
}
