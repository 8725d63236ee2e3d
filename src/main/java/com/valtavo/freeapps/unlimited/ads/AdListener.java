package com.valtavo.freeapps.unlimited.ads;

import com.facebook.ads.Ad;
import com.facebook.ads.InterstitialAdListener;

/**
 * Base listener for Facebook interstitials; subclasses override what they need.
 */
public class AdListener implements InterstitialAdListener {
    @Override
    public void onInterstitialDismissed(Ad ad) {
    }
}
