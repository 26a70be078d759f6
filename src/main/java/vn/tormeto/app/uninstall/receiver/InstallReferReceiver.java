package vn.tormeto.app.uninstall.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.c;
import com.google.android.gms.analytics.d;
import com.google.android.gms.analytics.g;

public class InstallReferReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
            // Any failure while reading the referrer extra or sending the event is printed and
            // dropped, so this receiver never throws.
            try {
                String referrer = intent.getExtras().getString("referrer");
                g mGAT = c.a(context).a("UA-00000000-0");
                mGAT.d();
                mGAT.a(new d.a()
                        .a("InstallRefferer")
                        .b("FromGooglePlay")
                        .c(referrer).a());
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }
}
