// Stand-in for the Mintegral (MBridge) SDK factory: its SDK object keeps the consent status, nothing more.
package com.mbridge.msdk.out;

import android.content.Context;

public class MBridgeSDKFactory {
    private static final MBridgeSDK sdk = new MBridgeSDK();

    public static MBridgeSDK getMBridgeSDK() {
        return sdk;
    }

    public static class MBridgeSDK {
        private int consentStatus;

        public void setConsentStatus(Context context, int status) {
            consentStatus = status;
        }
    }
}
