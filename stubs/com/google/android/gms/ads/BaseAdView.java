// Stand-in for the ads SDK (com.google.android.gms.ads), which is not served here: the view that
// both ad views share; it keeps its unit id and size and never shows an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

abstract class BaseAdView extends FrameLayout {
    private String adUnitId;
    private AdSize adSize;

    BaseAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    /**
     * The request is ignored, whereas the SDK's loadAd fetches an ad.
     */
    public void loadAd(AdRequest request) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        removeAllViews();
    }
}
