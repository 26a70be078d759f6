/*
 * Checks, with no activity running, the AppDatabase and AppListAdapter rules the lists depend on.
 * The database test stores rows under flags 1 and 2. Flag 0 reads both, an unknown flag throws
 * from every entry point, and a repeat insert of one package is refused. The adapter test backs up
 * its rows, then filters by name. A row shown both before and after a filter loses its check,
 * while a row the filter hides keeps it.
 */
package vn.tormeto.app.uninstall;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import unnamed.AppDatabase;
import unnamed.AppInfo;
import unnamed.AppListAdapter;

/** The cache and adapter rules the lists rest on. */
@RunWith(RobolectricTestRunner.class)
public class ListRulesTest {
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = TestApps.setUp();
    }

    @After
    public void tearDown() {
        TestApps.tearDown();
    }

    /**
     * Builds a bare AppInfo whose package is "p." plus the name, so each name gives a distinct
     * package.
     */
    private static AppInfo info(String name) {
        AppInfo info = new AppInfo();
        info.setPackageName("p." + name);
        info.setAppName(name);
        return info;
    }

    /**
     * Joins the adapter's current rows' names with commas, the form the filter assertions compare.
     */
    private static String names(AppListAdapter adapter) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            sb.append(i > 0 ? "," : "").append(adapter.getItem(i).getAppName());
        }
        return sb.toString();
    }

    @Test
    public void databaseFlagsDuplicatesAndInvalidFlag() {
        final AppDatabase db = AppDatabase.getInstance(ctx);
        AppInfo user = info("User");
        // A successful insert is expected to return a positive value. Flag 2 here and flag 1 below
        // put the two rows in separate lists.
        assertTrue(db.insert(user, 2) > 0);
        assertTrue(db.insert(info("Sys"), 1) > 0);
        // Same package, new name and flag: the insert returns -1. The reads below show the stored
        // row still says "User" under flag 2.
        user.setAppName("Changed");
        assertEquals(-1, db.insert(user, 1));
        assertEquals(2, db.getAllByFlag(0).size());
        assertEquals(1, db.getAllByFlag(1).size());
        assertEquals("Sys", db.getAllByFlag(1).get(0).getAppName());
        assertEquals(1, db.getAllByFlag(2).size());
        assertEquals("User", db.getAllByFlag(2).get(0).getAppName());
        // 3 and -1 lie outside flags 0 to 2, and each call throws for them, even insertAll with an
        // empty list. The final count shows nothing was stored.
        for (final int bad : new int[] {3, -1}) {
            assertThrows(RuntimeException.class, () -> db.getAllByFlag(bad));
            assertThrows(RuntimeException.class, () -> db.insert(info("X"), bad));
            assertThrows(RuntimeException.class, () -> db.insertAll(new ArrayList<AppInfo>(), bad));
        }
        assertEquals(2, db.getAllByFlag(0).size());
    }

    @Test
    public void adapterFilterAndSelection() {
        AppInfo camera = info("Camera");
        AppInfo myCam = info("My cAM");
        AppInfo clock = info("Clock");
        AppListAdapter adapter = new AppListAdapter(ctx, R.layout.recycle_item,
                new ArrayList<>(Arrays.asList(camera, myCam, clock)));
        // Taken before any filter; later filters bring rows back from this full set, as the empty
        // query after "nothing" shows.
        adapter.backupItems();
        camera.setSelected(true);
        clock.setSelected(true);
        assertTrue(adapter.hasSelection());

        // Matching ignores case and finds the text anywhere in the name, so "cam" hits "Camera"
        // and "My cAM". Camera, shown before and after, loses its check. Clock, now hidden, keeps
        // its check, but hasSelection is false, so it counts only shown rows.
        adapter.filter("cam");
        assertEquals("Camera,My cAM", names(adapter));
        assertFalse(camera.isSelected());
        assertTrue(clock.isSelected());
        assertFalse(adapter.hasSelection());

        adapter.filter("nothing");
        assertEquals(0, adapter.getItemCount());
        // Clock returns still checked, so the selection shows again and getSelectedItems lists
        // only it.
        adapter.filter("");
        assertEquals("Camera,My cAM,Clock", names(adapter));
        assertTrue(adapter.hasSelection());
        assertEquals(Arrays.asList(clock), adapter.getSelectedItems());

        // An empty query over a shown list keeps every row and clears the selections.
        adapter.filter("");
        assertEquals("Camera,My cAM,Clock", names(adapter));
        assertFalse(adapter.hasSelection());

        // A null query over a shown list is taken as an empty one.
        adapter.filter("cam");
        adapter.filter(null);
        assertEquals("Camera,My cAM,Clock", names(adapter));

        // Rows removed or added while shown keep that change through a filter.
        adapter.removeItem(0);
        adapter.addItem(info("Cinema"));
        adapter.filter("c");
        adapter.filter("");
        assertEquals("My cAM,Clock,Cinema", names(adapter));
    }
}
