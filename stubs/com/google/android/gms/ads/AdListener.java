/*
 * Stand-in for the ad SDK's listener (the SDK is not served here). No stand-in ever calls it.
 */
package com.google.android.gms.ads;

public class AdListener {

    public void onAdLoaded() {
    }
}
