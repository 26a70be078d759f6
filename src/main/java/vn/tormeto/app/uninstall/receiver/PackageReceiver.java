/*
 * Keeps AppDatabase in step with packages the system adds and removes. onReceive takes the package
 * name from the broadcast's data string and picks a type: 0 for an add, 1 for an update or this
 * app's own removal, 2 for any other removal. It passes the type to queryPackageStats. That method
 * asks the hidden PackageManager method getPackageSizeInfo, through reflection, for sizes. The
 * database write happens later, in the observer callback, and it inserts, updates or deletes a row
 * by type. A removal that is not an update also raises the uninstall counter kept by PrefsHelper.
 */
package vn.tormeto.app.uninstall.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.Bundle;
import android.os.RemoteException;

import java.lang.reflect.Method;

import unnamed.AppActions;
import unnamed.AppDatabase;
import unnamed.AppInfo;
import unnamed.PrefsHelper;

/**
 * Records package installs and removals in AppDatabase and announces each change with a
 * "vn.tormeto.app.PACKAGE_CHANGED" broadcast.
 */
public class PackageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Every failure in parsing or dispatching, such as a null data string, is caught here and
        // only printed, so the broadcast never crashes the process.
        try {
            if (context == null || intent == null) {
                return;
            }

            String action = intent.getAction();
            // Data string has the form "package:<name>"
            String pkg = intent.getDataString().substring(8).trim();

            // Adds are recorded only while PrefsHelper.isFirstApp returns true. Removals are
            // handled whatever it returns.
            if (PrefsHelper.isFirstApp(context)
                    && Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                queryPackageStats(context, pkg, 0);
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                // Type 1 means this app's own package was removed, or a package is being replaced
                // by an update, so its row is updated. Type 2 means another package was removed,
                // so its row is deleted.
                boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
                queryPackageStats(context, pkg, replacing || pkg.equals(context.getPackageName()) ? 1 : 2);
                // The counter goes up for every removal, including this app's own, but not for an
                // update.
                if (!replacing) {
                    PrefsHelper.setUninstallCount(context, PrefsHelper.getUninstallCount(context) + 1);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Nothing is written here. The database work runs in onGetStatsCompleted after the system
     * answers, so it happens after onReceive has returned. If the method cannot be found or
     * invoked, the exception is printed and no row changes for that package.
     */
    private void queryPackageStats(final Context context, final String packageName, final int type) {
        try {
            Method method = context.getPackageManager().getClass()
                    .getMethod("getPackageSizeInfo", String.class, IPackageStatsObserver.class);
            method.invoke(context.getPackageManager(), packageName, new IPackageStatsObserver.Stub() {

                @Override
                public final void onGetStatsCompleted(PackageStats stats, boolean succeeded)
                        throws RemoteException {
                    AppInfo temp = null;
                    // When sizes fail (succeeded is false), appInfo stays null. Types 0 and 1 then
                    // do nothing, and type 2 still deletes, because it needs only packageName.
                    if (succeeded) {
                        try {
                            long size = 0;
                            if (stats != null) {
                                // The stored size is the sum of code, data and cache bytes. For
                                // example, 10 MB of code, 2 MB of data and 1 MB of cache give 13
                                // MB.
                                size = stats.codeSize + stats.dataSize + stats.cacheSize;
                            }
                            PackageManager pm = context.getPackageManager();
                            // For a package that has just been removed, getPackageInfo throws
                            // NameNotFoundException. The exception is caught just below, so
                            // appInfo is null in that case.
                            PackageInfo pi = pm.getPackageInfo(packageName, 0);
                            temp = AppActions.createAppInfo(pm, pi);
                            temp.setAppSize(size);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    final AppInfo appInfo = temp;
                    if (type == 0) {
                        if (appInfo != null) {
                            AppDatabase db = AppDatabase.getInstance(context);
                            db.runInTransaction(new Runnable() {

                                @Override
                                public void run() {
                                    // The broadcast with flag 0 goes out only when insert returns
                                    // a value above -1, so a failed insert announces nothing.
                                    if (AppDatabase.getInstance(context)
                                            .insert(appInfo, 2) > -1L) {
                                        Intent intent = new Intent("vn.tormeto.app.PACKAGE_CHANGED");
                                        Bundle b = new Bundle();
                                        b.putString("pkg", appInfo.getPackageName());
                                        b.putInt("flag", 0);
                                        intent.putExtras(b);
                                        context.sendBroadcast(intent);

                                    }
                                }
                            });
                        }
                    } else if (type == 1) {
                        if (appInfo != null) {
                            AppDatabase db = AppDatabase.getInstance(context);
                            db.runInTransaction(new Runnable() {
                                @Override
                                public void run() {
                                    // Updates send no PACKAGE_CHANGED broadcast, unlike inserts
                                    // and deletes.
                                    AppDatabase.getInstance(context).update(appInfo);
                                }
                            });
                        }
                    } else if (type == 2) {
                        AppDatabase db = AppDatabase.getInstance(context);
                        db.runInTransaction(new Runnable() {

                            @Override
                            public void run() {
                                // A delete count of zero also passes this check, so flag 2 is
                                // broadcast even when no row matched the package.
                                if (AppDatabase.getInstance(context).deleteByPackage(packageName) >= 0) {
                                    Intent intent = new Intent("vn.tormeto.app.PACKAGE_CHANGED");
                                    Bundle b = new Bundle();
                                    b.putString("pkg", packageName);
                                    b.putInt("flag", 2);
                                    intent.putExtras(b);
                                    context.sendBroadcast(intent);
                                }

                            }
                        });
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
