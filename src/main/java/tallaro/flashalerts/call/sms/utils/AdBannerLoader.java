/*
 * Requests a banner ad for the given view and ties its visibility to the outcome: shown once
 * loaded, removed from the layout on failure.
 */
package tallaro.flashalerts.call.sms.utils;

import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class AdBannerLoader {
    public static void loadAd(final AdView adView) {
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // Show the banner
                adView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                // Uses GONE rather than INVISIBLE, so a failed banner takes no space in the
                // layout.
                adView.setVisibility(View.GONE);
            }
        });
    }
}
