// Stand-in for the ads SDK (com.google.android.gms.ads), which is not served here: there is no ad
// service to start.
package com.google.android.gms.ads;

import android.content.Context;

/**
 * Unlike the SDK, initialize starts nothing.
 */
public final class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationId) {
    }
}
