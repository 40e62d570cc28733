// Stand-in for an AppLovin MAX reward (never handed out: the stand-in serves no ads).
package com.applovin.mediation;

public interface MaxReward {
}
