/*
 * Stand-in for the ads SDK's AdListener: the ad service is not rebuilt here, and no ad ever calls
 * it back.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
