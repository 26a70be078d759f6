// Stand-in for the ads SDK (com.google.android.gms.ads), which is not served here: a banner view.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdView extends BaseAdView {

    public AdView(Context context) {
        super(context);
    }
}
