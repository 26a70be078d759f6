/*
 * Checks how PackageReceiver handles package add and remove broadcasts. An added user package is
 * cached under flag 2 and shows in an open MainActivity list. A removal deletes the cached row,
 * raises the uninstall count and sends a CHANGED broadcast carrying the package and flag. A
 * removal marked as replacing refreshes the row and is not counted. deliver() confirms the
 * manifest routes each intent to PackageReceiver, then calls it directly. cached, changes and
 * listReceivers read back the cache, the CHANGED broadcasts sent and the receivers registered for
 * CHANGED.
 */
package vn.tormeto.app.uninstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppActions;
import unnamed.AppDatabase;
import unnamed.AppInfo;
import unnamed.PrefsHelper;
import vn.tormeto.app.uninstall.activity.MainActivity;
import vn.tormeto.app.uninstall.receiver.PackageReceiver;

/** Package broadcasts reach the manifest receiver, the cache and the open user list. */
@RunWith(RobolectricTestRunner.class)
public class PackageBroadcastTest {

    /**
     * Action of the broadcast a removal sends. An open MainActivity registers one receiver for it
     * while alive.
     */
    private static final String CHANGED = "vn.tormeto.app.PACKAGE_CHANGED";
    private Application app;
    private AppDatabase db;

    @Before
    public void setUp() throws Exception {
        app = (Application) TestApps.setUp();
        db = AppDatabase.getInstance(app);
    }

    @After
    public void tearDown() {
        TestApps.tearDown();
    }

    @Test
    public void installAndRemovalUpdateCacheAndOpenList() throws Exception {
        // Set before any broadcast; the second test shows an add is ignored when this is left
        // unset.
        PrefsHelper.setFirstApp(app, true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TestApps.runTasks();
        // Only this app is installed at first, so the list holds one row.
        assertEquals("[Uninstaller 1.0.0]", titles(main.get()));

        TestApps.install("c.fresh", "Fresh", false, 3000L, 30, true);
        deliver(Intent.ACTION_PACKAGE_ADDED, "c.fresh");
        // Fresh is cached under flag 2; cached() leaves out this app's own row.
        assertEquals("[c.fresh]", cached().toString());
        assertEquals("[Uninstaller 1.0.0, Fresh 2.0]", titles(main.get()));

        shadowOf(app.getPackageManager()).deletePackage("c.fresh");
        deliver(Intent.ACTION_PACKAGE_REMOVED, "c.fresh");
        assertEquals("[]", cached().toString());
        assertEquals("[Uninstaller 1.0.0]", titles(main.get()));
    }

    @Test
    public void receiverRulesAndListUnregisterOnDestroy() throws Exception {
        // An add before the intro has run is ignored.
        TestApps.install("d.early", "Early", false, 3000L, 30, false);
        // Nothing is cached and no CHANGED broadcast is sent.
        deliver(Intent.ACTION_PACKAGE_ADDED, "d.early");
        assertNull(db.getByPackage("d.early"));
        assertEquals(0, changes().size());

        // The name comes from "package:<name>"; each removal counts.
        AppInfo gone = AppActions.createAppInfo(app.getPackageManager(),
                TestApps.install("e.gone", "Gone", false, 1L, 1, false));
        // Cached by hand, so the removal has a row to delete.
        db.insert(gone, 2);
        shadowOf(app.getPackageManager()).deletePackage("e.gone");
        deliver(Intent.ACTION_PACKAGE_REMOVED, "e.gone");
        // A package that was never cached still counts, bringing the count to 2. The first CHANGED
        // broadcast names e.gone with flag 2.
        deliver(Intent.ACTION_PACKAGE_REMOVED, "f.other");
        assertNull(db.getByPackage("e.gone"));
        assertEquals(2, PrefsHelper.getUninstallCount(app));
        assertEquals("e.gone", changes().get(0).getStringExtra("pkg"));
        assertEquals(2, changes().get(0).getIntExtra("flag", -1));

        // An update's removal keeps the row, refreshed, and is not counted.
        AppInfo kept = AppActions.createAppInfo(app.getPackageManager(),
                TestApps.install("g.kept", "Kept", false, 1L, 1, false));
        // Cached with an older version name. The replacing removal reads the installed package
        // again, which reports 2.0.
        kept.setVersionName("1.0");
        db.insert(kept, 2);
        deliver(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:g.kept"))
                .putExtra(Intent.EXTRA_REPLACING, true));
        assertEquals("2.0", db.getByPackage("g.kept").getVersionName());
        // Still 2, because the replacing removal was not counted.
        assertEquals(2, PrefsHelper.getUninstallCount(app));

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TestApps.runTasks();
        // The open list holds one receiver for CHANGED and gives it up on destroy.
        assertEquals(1, listReceivers());
        main.pause().stop().destroy();
        assertEquals(0, listReceivers());
    }

    /**
     * Robolectric registers manifest receivers by action only (their data scheme is dropped), so
     * sendBroadcast never brings them a "package:" intent: resolve it from the manifest as the
     * system does and deliver it to the receiver found.
     */
    private void deliver(String action, String pkg) throws Exception {
        deliver(new Intent(action, Uri.parse("package:" + pkg)));
    }

    /**
     * Asserts that exactly one manifest receiver matches and that it is PackageReceiver. It then
     * calls onReceive with the app and idles the main looper, so posted list updates run.
     */
    private void deliver(Intent intent) throws Exception {
        List<ResolveInfo> found = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertEquals(1, found.size());
        assertEquals(PackageReceiver.class.getName(), found.get(0).activityInfo.name);
        new PackageReceiver().onReceive(app, intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Packages cached under flag 2, in stored order. This app's own row is skipped because a list
     * scan stores it too.
     */
    private List<String> cached() {
        List<String> out = new ArrayList<>();
        for (AppInfo info : db.getAllByFlag(2)) {
            if (!info.getPackageName().equals(app.getPackageName())) {
                out.add(info.getPackageName());
            }
        }
        return out;
    }

    /**
     * CHANGED broadcasts sent through the application, oldest first.
     */
    private List<Intent> changes() {
        List<Intent> out = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (CHANGED.equals(i.getAction())) {
                out.add(i);
            }
        }
        return out;
    }

    private int listReceivers() {
        int n = 0;
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            n += w.getIntentFilter().hasAction(CHANGED) ? 1 : 0;
        }
        return n;
    }

    /**
     * Shown row titles as a bracketed string, for example "[Uninstaller 1.0.0, Fresh 2.0]".
     */
    private static String titles(MainActivity main) {
        return TestApps.titles((RecyclerView) main.findViewById(R.id.recyclerView)).toString();
    }
}
