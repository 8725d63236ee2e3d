// Stand-in for the Google Mobile Ads SDK (not rebuilt here): no ad ever loads.
package com.google.android.gms.ads.o;

import android.content.Context;

import com.google.android.gms.ads.d_2;

/** A rewarded ad. */
public class c_2 {
    public c_2(Context context, String adUnitId) {
    }

    /** Loads: nothing is filled, and the callback hears so. */
    public void a(d_2 request, e callback) {
        callback.a(d_2.ERROR_CODE_NO_FILL);
    }

    /** Is loaded. */
    public boolean d() {
        return false;
    }
}
