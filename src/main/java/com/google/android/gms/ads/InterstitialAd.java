/*
 * Wraps one anc engine built from the Context given to the constructor and keeps no state of its
 * own. Loading, showing, the loaded and loading queries, the listener, the ad unit id and the a
 * and b setters all go straight to that engine. loadAd hands over what AdRequest.a() returns
 * rather than the request itself.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.b;
import com.google.android.gms.common.internal.u;
import com.google.android.gms.internal.akl;
import com.google.android.gms.internal.anc;

/**
 * Every method forwards to the single anc instance created in the constructor.
 */
public final class InterstitialAd
{
    private final anc engine;
    
    public InterstitialAd(final Context context) {
        // The engine is built from the context before u.a is called with that same context.
        this.engine = new anc(context);
        u.a(context, "Context cannot be null");
    }
    
    public final void show() {
        this.engine.show();
    }
    
    public final boolean isLoaded() {
        return this.engine.isLoaded();
    }
    
    public final boolean isLoading() {
        return this.engine.isLoading();
    }
    
    public final void loadAd(final AdRequest adRequest) {
        // A null adRequest fails here, on the call to a(), before the engine is reached.
        this.engine.loadAd(adRequest.a());
    }
    
    /**
     * The listener is always passed to the first setter. If it also implements akl it is
     * registered there too, and null clears both. A non-null listener that is not an akl leaves
     * the akl registration unchanged.
     */
    public final void setAdListener(final AdListener adListener) {
        this.engine.setAdListener(adListener);
        if (adListener != null && adListener instanceof akl) {
            this.engine.a((akl)adListener);
            return;
        }
        if (adListener == null) {
            this.engine.a((akl)null);
        }
    }
    
    public final void setAdUnitId(final String adUnitId) {
        this.engine.setAdUnitId(adUnitId);
    }
    
    public final void b(final boolean b) {
        this.engine.b(b);
    }
    
    /**
     * The two a overloads are chosen by argument type: this one takes a b, the next takes a
     * boolean.
     */
    public final void a(final b b) {
        this.engine.a(b);
    }
    
    public final void a(final boolean b) {
        this.engine.a(b);
    }
}
