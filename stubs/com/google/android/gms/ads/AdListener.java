// Stand-in for the ads SDK (com.google.android.gms.ads), which is not served here: ad events,
// none of which the stand-in ever raises.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}
