// Stand-in for the ad SDK's internal app-event listener type.
package com.google.android.gms.internal;

public interface akl {
}
