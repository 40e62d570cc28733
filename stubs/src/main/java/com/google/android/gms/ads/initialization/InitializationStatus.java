// Stand-in for the AdMob SDK's initialisation status (the stand-in has no adapters to report).
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}
