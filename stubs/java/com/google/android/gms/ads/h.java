// Stand-in for the Google Mobile Ads SDK (not rebuilt here): no ad ever loads.
package com.google.android.gms.ads;

import android.content.Context;

/** An interstitial ad. */
public class h {
    private b_2 listener;

    public h(Context context) {
    }

    /** Sets the ad unit id. */
    public void a(String adUnitId) {
    }

    /** Sets the listener. */
    public void a(b_2 listener) {
        this.listener = listener;
    }

    /** Loads: nothing is filled, and the listener hears so. */
    public void a(d_2 request) {
        if (listener != null) {
            listener.a(d_2.ERROR_CODE_NO_FILL);
        }
    }

    /** Is loaded. */
    public boolean e() {
        return false;
    }

    /** Shows the ad: there is none. */
    public void g() {
    }
}
