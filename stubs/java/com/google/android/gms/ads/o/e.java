// Stand-in for the Google Mobile Ads SDK (not rebuilt here): no ad ever loads.
package com.google.android.gms.ads.o;

/** A rewarded ad's load callback: a(int) failed, a() loaded. */
public abstract class e {
    public void a(int errorCode) {
    }

    public void a() {
    }
}
