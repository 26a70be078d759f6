// Stand-in for the ads SDK (com.google.android.gms.ads), which is not served here: a native ad view.
package com.google.android.gms.ads;

import android.content.Context;

public final class NativeExpressAdView extends BaseAdView {

    public NativeExpressAdView(Context context) {
        super(context);
    }
}
