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
    private final anc a;
    
    public InterstitialAd(final Context context) {
        this.a = new anc(context);
        u.a(context, "Context cannot be null");
    }
    
    public final void show() {
        this.a.c();
    }
    
    public final boolean a() {
        return this.a.a();
    }
    
    public final boolean b() {
        return this.a.b();
    }
    
    public final void loadAd(final AdRequest loadAdListener) {
        this.a.a(loadAdListener.a());
    }
    
    /**
     * The listener is always passed to the first setter. If it also implements akl it is
     * registered there too, and null clears both. A non-null listener that is not an akl leaves
     * the akl registration unchanged.
     */
    public final void setAdListener(final AdListener adListener) {
        this.a.a(adListener);
        if (adListener != null && adListener instanceof akl) {
            this.a.a((akl)adListener);
            return;
        }
        if (adListener == null) {
            this.a.a((akl)null);
        }
    }
    
    public final void setAdUnitId(final String s) {
        this.a.a(s);
    }
    
    public final void b(final boolean b) {
        this.a.b(b);
    }
    
    public final void a(final b b) {
        this.a.a(b);
    }
    
    public final void a(final boolean b) {
        this.a.a(b);
    }
}
