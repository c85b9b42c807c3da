/*
 * Stand-in for the ad service's full-screen ad: no network, so no ad is ever loaded or shown.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
    }

    /**
     * Empty, whereas the real one fetches an ad.
     */
    public void loadAd(AdRequest request) {
    }

    /** Whether an ad is loaded: never here. */
    public boolean a() {
        return false;
    }

    /** Shows the loaded ad: there is none. */
    public void b() {
    }
}
