/*
 * Drives the launcher splash through Robolectric to check where each launch leads. With no stored
 * "pref_first_launch" time, the splash shows a three-slide intro; its skip or done button stores
 * the time and opens MainActivity. A later launch goes straight to Splash2Activity until the
 * stored time is more than a day old, and then the intro shows again. Every launch goes through
 * launch(), and next() reads what the splash started. Splash2Activity's timed hand-off is checked
 * separately on the main looper's virtual clock.
 */
package vn.tormeto.app.uninstall;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.github.paolorotolo.appintro.AppIntroViewPager;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.TimeUnit;

import vn.tormeto.app.uninstall.activity.*;

/** The intro on the first run, Splash2Activity on later runs, and the one-day rule. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * One day in milliseconds, 86,400,000; the L suffix makes the last multiplication a long one.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    /**
     * Default preferences of the test context. The tests read, write and clear "pref_first_launch"
     * here directly to choose the launch path.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        prefs = PreferenceManager.getDefaultSharedPreferences(TestApps.setUp());
    }

    @After
    public void tearDown() {
        TestApps.tearDown();
    }

    /** As the system does, a splash that finished in onPostCreate is never resumed nor shown. */
    private static SplashActivity launch() {
        // postCreate is driven by hand so the check below can stop before resume when the splash
        // has already finished and forwarded.
        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class)
                .create().start().postCreate(null);
        if (!c.get().isFinishing()) {
            c.resume().visible();
        }
        // Runs posted main-thread work, so any start the splash posts is recorded before the
        // caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return c.get();
    }

    /**
     * Returns the class name of the oldest unread started activity, or null if there is none. It
     * then drops any further starts, so the next call sees only newer ones.
     */
    private static String next(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        shadowOf(a).clearNextStartedActivities();
        return i == null ? null : i.getComponent().getClassName();
    }

    @Test
    public void firstRunShowsThreeSlidesAndSkipOrDoneOpensMain() {
        // Taken before the launch, so the stored first-launch time can be checked to be no earlier
        // than this moment.
        long before = System.currentTimeMillis();
        SplashActivity intro = launch();
        assertEquals(3, intro.getPager().getAdapter().getCount());
        assertEquals("Uninstall apps", ((TextView) intro.findViewById(
                com.github.paolorotolo.appintro.R.id.title)).getText().toString());
        intro.findViewById(com.github.paolorotolo.appintro.R.id.skip).performClick();
        assertEquals(MainActivity.class.getName(), next(intro));
        assertTrue(intro.isFinishing());
        assertTrue(prefs.getLong("pref_first_launch", 0) >= before);

        // With the preferences cleared, the next launch is a first run again, which exercises the
        // done button.
        prefs.edit().clear().commit();
        intro = launch();
        AppIntroViewPager pager = intro.getPager();
        // Done sits on the last page, index 2 of the three slides. Idling lets the page change
        // settle before the click.
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        intro.findViewById(com.github.paolorotolo.appintro.R.id.done).performClick();
        assertEquals(MainActivity.class.getName(), next(intro));
        assertTrue(prefs.getLong("pref_first_launch", 0) >= before);
    }

    @Test
    public void laterRunsGoToSplash2UntilADayHasPassed() {
        // Skipping this first intro stores the first-launch time, so the next launch counts as a
        // later run.
        launch().findViewById(com.github.paolorotolo.appintro.R.id.skip).performClick();
        SplashActivity splash = launch();
        assertEquals(Splash2Activity.class.getName(), next(splash));
        assertTrue(splash.isFinishing());

        long now = System.currentTimeMillis();
        // Elapsed time is now minus stored, which is DAY - 60000: one minute short of a day, so
        // the launch still goes to Splash2Activity.
        prefs.edit().putLong("pref_first_launch", now - DAY + 60000).commit();
        assertEquals(Splash2Activity.class.getName(), next(launch()));
        // Elapsed time is DAY + 1000 ms, over a day, so the splash starts nothing and shows the
        // intro pager again.
        prefs.edit().putLong("pref_first_launch", now - DAY - 1000).commit();
        SplashActivity intro = launch();
        assertNull(next(intro));
        assertEquals(3, intro.getPager().getAdapter().getCount());
    }

    @Test
    public void splash2ShowsNameAndVersionThenMainAfterTwoSeconds() {
        Splash2Activity splash = Robolectric.buildActivity(Splash2Activity.class).setup().get();
        assertEquals("Uninstaller 1.0.0",
                ((TextView) splash.findViewById(R.id.title)).getText().toString());
        // 1900 ms of virtual time is still short of the two-second delay. The extra 100 ms below
        // reaches exactly 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(1900, TimeUnit.MILLISECONDS);
        assertNull(next(splash));
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        assertEquals(MainActivity.class.getName(), next(splash));
        assertTrue(splash.isFinishing());
    }
}
