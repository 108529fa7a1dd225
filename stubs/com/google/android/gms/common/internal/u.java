// Stand-in for the ad SDK's argument checks.
package com.google.android.gms.common.internal;

public final class u {
    private u() {
    }

    public static <T> T a(T object, String message) {
        if (object == null) throw new NullPointerException(message);
        return object;
    }
}
