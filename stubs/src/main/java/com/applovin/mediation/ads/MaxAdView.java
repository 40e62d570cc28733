// Stand-in for the AppLovin MAX banner view: an empty view; no banner is ever loaded, so its listener is never called.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAdViewAdListener;

public class MaxAdView extends FrameLayout {

    public MaxAdView(String adUnitId, Activity activity) {
        super(activity);
    }

    /**
     * Drops the listener; MAX keeps it for banner events.
     */
    public void setListener(MaxAdViewAdListener listener) {
    }

    public void startAutoRefresh() {
    }

    public void stopAutoRefresh() {
    }

    public void destroy() {
    }
}
