// Stand-in for the ad SDK's interstitial engine: there is no ad network here, so every load fails,
// answered on the main thread after the call returns; no ad is ever loaded, so show() does nothing.
package com.google.android.gms.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.reward.b;

public class anc {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener listener;
    private boolean loading;

    public anc(Context context) {
    }

    /** Never, as no request succeeds. */
    public boolean isLoaded() {
        return false;
    }

    public boolean isLoading() {
        return loading;
    }

    /** Only a loaded ad shows, and none ever loads. */
    public void show() {
    }

    public void loadAd(AdRequest request) {
        loading = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                loading = false;
                if (listener != null) listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void a(akl listener) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void a(b listener) {
    }

    public void a(boolean immersive) {
    }

    public void b(boolean manualImpressions) {
    }
}
