// Stand-in for an AppLovin MAX ad (never handed out: the stand-in serves no ads).
package com.applovin.mediation;

public interface MaxAd {
}
