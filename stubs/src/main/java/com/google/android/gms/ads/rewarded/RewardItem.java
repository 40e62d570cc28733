// Stand-in for the AdMob reward item (never handed out: the stand-in shows no ad).
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
