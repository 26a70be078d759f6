/*
 * Launches the app under Robolectric the way a first-run user would and prints what each screen
 * shows instead of asserting on it. The launcher activity is found by querying the package
 * manager. The intro's three slides are then walked with next, next and done. The activity the
 * intro asks to start is built from that intent. idle() advances the main looper between steps so
 * posted work runs. The main screen also gets real sleeps, so loading done off the main thread can
 * post its rows before the list is read.
 */
package vn.tormeto.app.uninstall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app under Robolectric as a first-run user does: the launcher activity shows the
 * intro, "done" leaves it for the main screen, whose user list is printed row by row.
 * Run it with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The manifest must declare a MAIN/LAUNCHER activity; otherwise get(0) throws.
        List<ResolveInfo> found = pm.queryIntentActivities(launcher, 0);
        Class<? extends Activity> launcherClass = Class.forName(found.get(0).activityInfo.name)
                .asSubclass(Activity.class);

        Activity intro = Robolectric.buildActivity(launcherClass).setup().get();
        idle();
        System.out.println("Screen: " + intro.getClass().getSimpleName() + " - " + intro.getTitle());
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager)
                intro.findViewById(com.github.paolorotolo.appintro.R.id.view_pager);
        for (int slide = 0; slide < 3; slide++) {
            // Takes the current slide's view from the fragment list, indexed by the pager
            // position. This assumes the fragments are listed in slide order.
            View page = ((android.support.v4.app.FragmentActivity) intro).getSupportFragmentManager()
                    .getFragments().get(pager.getCurrentItem()).getView();
            System.out.println("  slide: " + ((TextView) page.findViewById(
                    com.github.paolorotolo.appintro.R.id.title)).getText());
            // The first two rounds press next and the third presses done.
            intro.findViewById(slide < 2 ? com.github.paolorotolo.appintro.R.id.next
                    : com.github.paolorotolo.appintro.R.id.done).performClick();
            idle();
        }

        // Robolectric only records started activities, so the intent is replayed into a new
        // controller here.
        Intent next = shadowOf(intro).getNextStartedActivity();
        Activity main = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
        // About two seconds of real time in 100 ms steps, with the looper idled between steps so
        // results posted from other threads get applied.
        for (int i = 0; i < 20; i++) {
            idle();
            Thread.sleep(100);
        }
        idle();
        System.out.println("Screen: " + main.getClass().getSimpleName() + " - "
                + ((android.support.v7.app.AppCompatActivity) main).getSupportActionBar().getTitle());
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recyclerView);
        // With no list view on screen, the test prints a note and stops instead of failing.
        if (list == null) {
            System.out.println("  (no apps found)");
            return;
        }
        TestApps.layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  row: " + ((TextView) row.findViewById(R.id.textTitle)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.textSubTitle)).getText());
        }
    }

    private static void idle() {
        // Each call moves the main looper's clock 3 seconds ahead and runs every task that falls
        // due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
    }
}
