// Stand-in for the Google Mobile Ads SDK (not rebuilt here): no ad ever loads.
package com.google.android.gms.ads.formats;

/** A native ad. */
public class UnifiedNativeAd {
}
