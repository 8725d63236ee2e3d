// Stand-in for the Google Mobile Ads SDK (not rebuilt here): no ad ever loads.
package com.google.android.gms.ads;

/** An ad request, made by its builder a_2. */
public class d_2 {
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class a_2 {
        /** Builds the request. */
        public d_2 a() {
            return new d_2();
        }
    }
}
