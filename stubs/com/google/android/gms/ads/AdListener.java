// Stand-in for the ad SDK's AdListener: the callbacks the app overrides, each doing nothing here.
package com.google.android.gms.ads;

public abstract class AdListener {
    /** An ad loaded. */
    public void a() {
    }

    /** An ad closed. */
    public void c() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
