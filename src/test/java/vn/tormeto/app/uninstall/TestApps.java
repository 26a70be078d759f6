/*
 * Provides the set-up every test calls first and the tear-down it calls last, plus helpers that
 * fill Robolectric's package manager and read RecyclerView rows. setUp clears the database
 * singleton, switches analytics to dry run, removes every network and routes AsyncTask work to a
 * PausedExecutorService held in executor. runTasks later drains that executor together with the
 * main looper. tearDown must follow setUp, because it shuts down that same executor.
 */
package vn.tormeto.app.uninstall;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import unnamed.AppDatabase;

/**
 * Shared set-up for the tests: a fresh cache, analytics in dry run, no network, background tasks
 * that run when asked, mounted external storage, and apps installed in Robolectric's package
 * manager with a source file of known size.
 */
public final class TestApps {

    /**
     * Static and replaced by every setUp. It is null until the first setUp, so calling tearDown or
     * runTasks before then throws NullPointerException.
     */
    public static PausedExecutorService executor;

    private TestApps() {
    }

    /** Call from @Before. */
    public static Context setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The private static field instance is set to null through reflection, so no database
        // object from an earlier test stays in it.
        Field instance = AppDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // In dry run, Google Analytics builds hits but does not send them.
        GoogleAnalytics.getInstance(context).setDryRun(true);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network and no networks listed, the app sees no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(cm).clearAllNetworks();
        executor = new PausedExecutorService();
        // AsyncTask work now waits in executor until runTasks runs it.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return context;
    }

    /** Call from @After. */
    public static void tearDown() {
        executor.shutdownNow();
        // Passing null gives AsyncTask back Robolectric's default executor.
        ShadowPausedAsyncTask.overrideExecutor(null);
    }

    /** Runs the queued background tasks and what they post, until nothing is left. */
    public static void runTasks() {
        // A task may post work that queues another task, so each of the ten rounds runs every
        // queued task and then one second of looper time. Work chained deeper than ten rounds
        // stays queued.
        for (int i = 0; i < 10; i++) {
            executor.runAll();
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        }
    }

    /** Measures and lays out a list, so that its rows exist as views. */
    public static void layOut(RecyclerView rv) {
        // The width is exactly 1080 and the height at most 20000 pixels, which is tall enough for
        // layout to create a view for every row.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 1080, 20000);
    }

    /** Lays out a list and returns the titles of its rows, in order. */
    public static List<String> titles(RecyclerView rv) {
        layOut(rv);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            // Children come in layout order, top to bottom, so the titles follow the list order.
            titles.add(((TextView) rv.getChildAt(i).findViewById(R.id.textTitle)).getText().toString());
        }
        return titles;
    }

    /**
     * Installs a package whose source file holds size bytes, updated at lastUpdate; a launcher
     * app gets a MAIN/LAUNCHER activity.
     */
    public static PackageInfo install(String pkg, String label, boolean system, long lastUpdate,
            int size, boolean launcher) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File apk = new File(context.getCacheDir(), pkg + ".apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            // The APK is filled with size zero bytes, so size 10 gives a file of 10 bytes.
            // sourceDir points at it, so any length read from that path returns size.
            out.write(new byte[size]);
        }
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        // Every installed package gets version name 2.0 and version code 2.
        pi.versionName = "2.0";
        pi.versionCode = 2;
        // The first-install time and the last-update time both equal lastUpdate.
        pi.firstInstallTime = lastUpdate;
        pi.lastUpdateTime = lastUpdate;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.nonLocalizedLabel = label;
        pi.applicationInfo.sourceDir = apk.getPath();
        // A system app gets only FLAG_SYSTEM, and any other app gets no flags.
        pi.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(context.getPackageManager()).installPackage(pi);
        if (launcher) {
            // Launcher apps get a pkg.Main activity with a MAIN/LAUNCHER filter, so a
            // launcher-intent query finds them.
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            shadowOf(context.getPackageManager()).addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(context.getPackageManager()).addIntentFilterForActivity(main, filter);
        }
        return pi;
    }
}
