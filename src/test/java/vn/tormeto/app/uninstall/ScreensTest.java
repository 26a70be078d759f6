/*
 * Covers screens beyond the main list. It checks which ad view three screens show under phone and
 * tablet qualifiers, and the DeviceUtils size rules. It also checks the analytics hits read back
 * from the log in dry-run mode, the install-referrer broadcast, and how the FAB menu follows the
 * app bar. setUp caches one user package, com.example.a, so a screen opened with it as the "pkg"
 * extra has a cached row to show.
 */
package vn.tormeto.app.uninstall;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.support.design.widget.*;
import android.view.*;

import com.google.android.gms.ads.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import unnamed.*;
import vn.tormeto.app.uninstall.activity.*;
import vn.tormeto.app.uninstall.widget.CustomScrollingFABBehavior;

/** Referrer, ads, analytics and the FAB menu behaviour. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = TestApps.setUp();
        // Cached under flag 2 so the detail screens find the package named in their extra.
        AppDatabase.getInstance(context).insert(AppActions.createAppInfo(context.getPackageManager(),
                TestApps.install("com.example.a", "A", false, 1000L, 10, true)), 2);
    }

    @After
    public void tearDown() {
        TestApps.tearDown();
    }

    /** Runs each ad screen through its lifecycle; back after 10 s finds no interstitial. */
    private void adScreens(Class<? extends View> ad) throws Exception {
        // Each screen is started with a "pkg" extra naming the cached package.
        Class<?>[] screens = {AppPreferenceActivity.class, DetailActivity.class, StorageAppActivity.class};
        for (Class<?> screen : screens) {
            ActivityController<? extends Activity> c = Robolectric.buildActivity(
                    screen.asSubclass(Activity.class),
                    new Intent(context, screen).putExtra("pkg", "com.example.a")).setup();
            ViewGroup ads = (ViewGroup) c.get().findViewById(R.id.layout_ads);
            // The ads container holds exactly one view, of the class the configuration calls for.
            assertEquals(1, ads.getChildCount());
            assertTrue(screen + " ad", ad.isInstance(ads.getChildAt(0)));
            // A pause and resume runs the resume path once more before back is pressed.
            c.pause().resume();
            // The screen opened over 10 s ago (its start-time field, real clock).
            for (String started : new String[] {"startTime", "openedAtMillis"}) {
                // Each screen keeps its start time under one of these two names, and a missing
                // name is skipped. The field is set 10001 ms in the past, just over 10 s.
                try {
                    java.lang.reflect.Field f = screen.getDeclaredField(started);
                    f.setAccessible(true);
                    f.setLong(c.get(), System.currentTimeMillis() - 10001);
                } catch (NoSuchFieldException e) {
                }
            }
            // Back after the 10 s mark finishes the screen and starts nothing.
            c.get().onBackPressed();
            assertTrue(c.get().isFinishing());
            assertNull(shadowOf(c.get()).getNextStartedActivity());
            c.pause().stop().destroy();
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp")
    public void phonesShowABannerThatFollowsTheScreen() throws Exception {
        adScreens(AdView.class);
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletsShowANativeAd() throws Exception {
        adScreens(NativeExpressAdView.class);
    }

    @Test
    public void screenSizeClasses() {
        // Pairs of qualifiers and expected flags. The first letter is isTablet and the second
        // isSmallBannerScreen, each t or f. At width 320, heights 450 and 451 mark one edge of the
        // small-banner range and 770 and 771 the other. At width 600, only h860 with xhdpi counts
        // as a tablet.
        String[] cases = {"w320dp-h450dp", "ff", "w320dp-h451dp", "ft", "w320dp-h770dp-xxhdpi", "ft",
                "w320dp-h771dp", "ff", "w600dp-h840dp", "ff", "w600dp-h860dp-xhdpi", "tf"};
        for (int i = 0; i < cases.length; i += 2) {
            RuntimeEnvironment.setQualifiers(cases[i]);
            // The qualifier string is the assertion message, so a failure names its case.
            assertEquals(cases[i], cases[i + 1], (DeviceUtils.isTablet(context) ? "t" : "f")
                    + (DeviceUtils.isSmallBannerScreen(context) ? "t" : "f"));
        }
    }

    /** Waits until the analytics dry run has logged n hits holding all these parts. */
    private static boolean hits(int n, String... parts) throws InterruptedException {
        // Polls up to 100 times, 50 ms apart (about 5 s), because hits may be logged after the
        // call returns. Each pass recounts from zero.
        int found = 0;
        for (int i = 0; i < 100 && found < n; i++) {
            Thread.sleep(50);
            found = 0;
            for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("GAv4")) {
                // A log counts only if it is a would-have-sent line that holds every given part.
                boolean all = log.msg.contains("Would have sent hit");
                for (String part : parts) {
                    all &= log.msg.contains(part);
                }
                found += all ? 1 : 0;
            }
        }
        return found >= n;
    }

    @Test
    public void analyticsScreenViewsInstallerAndReferrer() throws Exception {
        // This app's installer is set so the installer event carries the value checked below.
        context.getPackageManager().setInstallerPackageName(context.getPackageName(),
                "com.android.vending");
        ActivityController<StorageAppActivity> c = Robolectric.buildActivity(StorageAppActivity.class).setup();
        // Two screen views after setup, and the pause and resume adds a third.
        assertTrue(hits(2, "cd=StorageAppActivity,", "t=screenview"));
        assertTrue(hits(1, "ec=Installer", "ea=FromGooglePlay"));
        c.pause().resume();
        assertTrue(hits(3, "cd=StorageAppActivity,", "t=screenview"));

        // Sent once without and once with a referrer; the check below looks for the hit that
        // carries it.
        context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER"));
        context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=test"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(hits(1, "ec=InstallRefferer", "ea=FromGooglePlay", "el=utm_source=test"));
    }

    @Test
    public void fabMenuMovesWithTheAppBar() {
        Activity activity = Robolectric.buildActivity(AppPreferenceActivity.class).setup().get();
        // The main layout is inflated and laid out by hand at 480 by 800, so the FAB and toolbar
        // have real sizes.
        View root = activity.getLayoutInflater().inflate(R.layout.activity_main, null);
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        View fab = root.findViewById(R.id.fab_menu);
        View toolbar = root.findViewById(R.id.toolbar);
        AppBarLayout bar = (AppBarLayout) toolbar.getParent();
        CoordinatorLayout parent = (CoordinatorLayout) bar.getParent();
        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
        CoordinatorLayout.Behavior behavior = lp.getBehavior();
        assertTrue(behavior instanceof CustomScrollingFABBehavior);
        assertTrue(behavior.layoutDependsOn(parent, fab, bar));
        assertTrue(fab.getMeasuredHeight() > 0);

        // With the bar moved up half the toolbar height, the FAB moves down half of its height
        // plus bottom margin. At the full height it moves the whole distance, within 0.5 px.
        bar.setTranslationY(-toolbar.getHeight() / 2f);
        behavior.onDependentViewChanged(parent, fab, bar);
        assertEquals((lp.bottomMargin + fab.getMeasuredHeight()) / 2f, fab.getTranslationY(), 0.5f);
        bar.setTranslationY(-toolbar.getHeight());
        behavior.onDependentViewChanged(parent, fab, bar);
        assertEquals(lp.bottomMargin + fab.getMeasuredHeight(), fab.getTranslationY(), 0.5f);
    }
}
