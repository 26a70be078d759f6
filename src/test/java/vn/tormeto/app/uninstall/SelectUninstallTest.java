/*
 * Checks row selection and uninstalling on a MainActivity that setUp starts over two installed
 * packages plus this app. Checking any row, or using the select-all FAB, shows the toolbar
 * uninstall action. The FAB also flips its label and icon between select all and unselect all. A
 * checked package with no launcher leaves the list and cache at once, while one with a launcher
 * starts the system delete screen and keeps its row. Drawer entries each start their screen.
 * Helpers lay out the list before reading rows and idle the main looper before reading the toolbar
 * menu.
 */
package vn.tormeto.app.uninstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;

import com.github.clans.fab.FloatingActionButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import unnamed.AppDatabase;
import vn.tormeto.app.uninstall.activity.AppPreferenceActivity;
import vn.tormeto.app.uninstall.activity.MainActivity;
import vn.tormeto.app.uninstall.activity.StorageAppActivity;

/** Checking rows, select all, uninstall, and the drawer entries. */
@RunWith(RobolectricTestRunner.class)
public class SelectUninstallTest {

    private Context context;
    /**
     * Shared by the tests and rebuilt in setUp after the installs, so the first scan sees both
     * packages.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        context = TestApps.setUp();
        // Install times 2000 and 1000 put Launch before Plain in the newest-first list.
        TestApps.install("a.launch", "Launch", false, 2000L, 10, true);
        TestApps.install("b.plain", "Plain", false, 1000L, 20, false);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestApps.runTasks();
    }

    @After
    public void tearDown() {
        TestApps.tearDown();
    }

    @Test
    public void checkRowsAndSelectAllToggleFabAndUninstallAction() {
        assertFalse(uninstallAction().isVisible());
        // Clicking one checkbox twice shows and then hides the action, so its visibility follows
        // whether any row is checked.
        View firstBox = rows().getChildAt(0).findViewById(R.id.checkbox);
        firstBox.performClick();
        assertTrue(uninstallAction().isVisible());
        firstBox.performClick();
        assertFalse(uninstallAction().isVisible());

        FloatingActionButton fab = (FloatingActionButton) main.findViewById(R.id.fab_select_all);
        fab.performClick();
        // 100 ms of virtual time lets the FAB's label and icon change finish before they are read.
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        assertEquals(main.getString(R.string.text_fab_unselect_all), fab.getLabelText());
        assertEquals(R.drawable.fab_unselect_all, icon(fab));
        assertTrue(uninstallAction().isVisible());
        // All three rows are checked, this app's included.
        assertEquals("[true, true, true]", checks().toString());

        fab.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        assertEquals(main.getString(R.string.text_fab_select_all), fab.getLabelText());
        assertEquals(R.drawable.fab_select_all, icon(fab));
        assertFalse(uninstallAction().isVisible());
        assertEquals("[false, false, false]", checks().toString());
    }

    @Test
    public void uninstallCheckedFromToolbarAndFab() {
        // Rows are newest first: Launch, Plain, this app. Plain has no launcher: it leaves list and cache.
        rows().getChildAt(1).findViewById(R.id.checkbox).performClick();
        toolbarMenu().performIdentifierAction(R.id.fab_uninstall, 0);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("[Launch 2.0, Uninstaller 1.0.0]", titles().toString());
        assertNull(AppDatabase.getInstance(context).getByPackage("b.plain"));
        // The only checked row is gone, so the action hides.
        assertFalse(uninstallAction().isVisible());

        // Launch has a launcher: the system uninstall is asked, the row stays for the broadcast.
        rows().getChildAt(0).findViewById(R.id.checkbox).performClick();
        main.findViewById(R.id.fab_uninstall).performClick();
        Intent delete = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:a.launch", delete.getDataString());
        assertEquals("[Launch 2.0, Uninstaller 1.0.0]", titles().toString());
        assertNotNull(AppDatabase.getInstance(context).getByPackage("a.launch"));
        // Launch is still checked after the request, so the action stays visible.
        assertTrue(uninstallAction().isVisible());
    }

    @Test
    public void drawerEntriesStartTheirScreens() {
        Menu drawer = ((android.support.design.widget.NavigationView)
                main.findViewById(R.id.navigation_view)).getMenu();
        drawer.performIdentifierAction(R.id.drawer_favourite, 0);
        assertEquals("market://details?id=vn.tormeto.app.uninstall",
                shadowOf(main).getNextStartedActivity().getDataString());
        drawer.performIdentifierAction(R.id.drawer_moreapp, 0);
        Intent more = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        assertTrue(more.getDataString().startsWith("market://search"));
        drawer.performIdentifierAction(R.id.drawer_downloaded, 0);
        assertEquals(StorageAppActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        drawer.performIdentifierAction(R.id.drawer_settings, 0);
        assertEquals(AppPreferenceActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Laid out before every read, so the child views match the current data.
     */
    private RecyclerView rows() {
        RecyclerView rv = (RecyclerView) main.findViewById(R.id.recyclerView);
        TestApps.layOut(rv);
        return rv;
    }

    private List<Boolean> checks() {
        List<Boolean> out = new ArrayList<>();
        RecyclerView rv = rows();
        for (int i = 0; i < rv.getChildCount(); i++) {
            out.add(((CheckBox) rv.getChildAt(i).findViewById(R.id.checkbox)).isChecked());
        }
        return out;
    }

    private List<String> titles() {
        return TestApps.titles((RecyclerView) main.findViewById(R.id.recyclerView));
    }

    private Menu toolbarMenu() {
        // Idles first, so posted updates to the menu have run before items are read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
    }

    private android.view.MenuItem uninstallAction() {
        return toolbarMenu().findItem(R.id.fab_uninstall);
    }

    /**
     * Calls the FAB's getIconDrawable by reflection and returns the resource id that drawable was
     * created from.
     */
    private int icon(FloatingActionButton fab) {
        return shadowOf((android.graphics.drawable.Drawable)
                ReflectionHelpers.callInstanceMethod(fab, "getIconDrawable")).getCreatedFromResId();
    }
}
