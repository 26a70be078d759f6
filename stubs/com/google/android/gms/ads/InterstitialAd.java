// Stand-in for the ads SDK (com.google.android.gms.ads), which is not served here: keeps its unit id
// and listener; no ad ever arrives, so isLoaded() stays false.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * Unlike the SDK, it never fetches an ad: isLoaded stays false and the listener is never called.
 */
public final class InterstitialAd {
    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
