/*
 * Stand-in for the ad service's listener: the callbacks the app overrides, none of them called.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    /** An ad was loaded. */
    public void a() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    /** The ad was closed. */
    public void c() {
    }
}
