/*
 * Reports a Play install referrer to Google Analytics. When the broadcast action is
 * "com.android.vending.INSTALL_REFERRER", it reads the "referrer" extra and sends it as the label
 * of one event on a new tracker.
 */
package vn.tormeto.app.uninstall.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class InstallReferReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
            try {
                // If the intent has no extras bundle, the call throws inside the try, and the
                // failure is only printed, so no event is sent.
                String referrer = intent.getExtras().getString("referrer");
                Tracker tracker = GoogleAnalytics.getInstance(context).newTracker("UA-00000000-0");
                tracker.enableAutoActivityTracking(true);
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("InstallRefferer")
                        .setAction("FromGooglePlay")
                        .setLabel(referrer).build());
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }
}
