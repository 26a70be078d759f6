/*
 * Starts MainActivity over a fixed set of installed packages and checks its two lists. The user
 * list is filled on first start by a scan cached in AppDatabase under flag 2, and later starts
 * read that cache back. The system list is reached from the drawer and cached under flag 1.
 * start() runs queued work so a list is loaded before any assertion. Rows are read either by
 * laying out the RecyclerView or by titles with the trailing version cut off. Sorting, the name
 * filter, the retry button and the warning dialog shown at start are covered too.
 */
package vn.tormeto.app.uninstall;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppActions;
import unnamed.AppDatabase;
import vn.tormeto.app.uninstall.activity.MainActivity;

/** The two lists of MainActivity behind its warning dialog. */
@RunWith(RobolectricTestRunner.class)
public class MainListsTest {
    /**
     * One day in milliseconds. Install times below are multiples of it, so the date sorts have a
     * clear order.
     */
    private static final long DAY = 86400000L;
    /**
     * Default user order, the same as the date-descending sort: Beta's (3 days), Gamma (2), Alpha
     * (1), then this app.
     */
    private static final String USER = "Beta's,Gamma,Alpha,Uninstaller";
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
     * Arguments as the assertions bear out: package, label, system flag, install time
     * (formatDate(3 * DAY) matches Beta's) and size in bytes (3072 shows as 3 KB).
     */
    private void installApps() throws Exception {
        TestApps.install("p.alpha", "Alpha", false, DAY, 2048, true);
        TestApps.install("p.beta", "Beta's", false, 3 * DAY, 3072, true);
        TestApps.install("p.gamma", "Gamma", false, 2 * DAY, 1024, false);
        TestApps.install("p.sysa", "SysA", true, 4 * DAY, 200, false);
        TestApps.install("p.sysb", "SysB", true, 5 * DAY, 100, false);
    }

    /**
     * setup runs the whole create-to-resume cycle, and runTasks lets the list load finish.
     */
    private static MainActivity start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestApps.runTasks();
        return a;
    }

    /**
     * Lays out the RecyclerView first, since it has no child views until measured, then returns
     * the shown rows in order.
     */
    private static List<View> rows(MainActivity a) {
        RecyclerView rv = (RecyclerView) a.findViewById(R.id.recyclerView);
        TestApps.layOut(rv);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            rows.add(rv.getChildAt(i));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Names of the rows shown, in order, without the version. */
    private static String names(MainActivity a) {
        StringBuilder sb = new StringBuilder();
        for (String title : TestApps.titles((RecyclerView) a.findViewById(R.id.recyclerView))) {
            // Cuts each title at its last space, so "Beta's 2.0" becomes "Beta's".
            sb.append(sb.length() > 0 ? "," : "").append(title.substring(0, title.lastIndexOf(' ')));
        }
        return sb.toString();
    }

    /**
     * Acts as a drawer tap, then runs queued work so the chosen list has loaded.
     */
    private static void drawer(MainActivity a, int id) {
        ((NavigationView) a.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(id, 0);
        TestApps.runTasks();
    }

    @Test
    public void warningDialogShowsOverLoadedListAndLeadsToStore() throws Exception {
        installApps();
        MainActivity a = start();
        // The warning dialog is already showing over a loaded list when start returns.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(Html.fromHtml(a.getString(R.string.dialog_message_dev_other)).toString(),
                ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        assertEquals(USER, names(a));
        // Dismissing the dialog, not pressing a button, finishes the activity and starts a view
        // intent for the store.
        d.dismiss();
        TestApps.runTasks();
        assertTrue(a.isFinishing());
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().startsWith("market://details?id="));
    }

    @Test
    public void userListScansIntoCacheThenReadsIt() throws Exception {
        installApps();
        MainActivity a = start();
        View first = rows(a).get(0);
        assertEquals("Beta's 2.0", text(first, R.id.textTitle));
        // 3072 bytes shows as "3 KB". The expected date uses the same formatDate, so both sides
        // format alike.
        assertEquals("Size: 3 KB - Installed: " + AppActions.formatDate(3 * DAY),
                text(first, R.id.textSubTitle));
        assertEquals(USER, names(a));
        // Four user rows, this app included, are cached under flag 2. The system list has not been
        // opened yet, so flag 1 is empty.
        assertEquals(4, AppDatabase.getInstance(ctx).getAllByFlag(2).size());
        assertTrue(AppDatabase.getInstance(ctx).getAllByFlag(1).isEmpty());

        // Second start: the cache answers, so a package the system no longer lists still shows.
        shadowOf(ctx.getPackageManager()).deletePackage("p.gamma");
        a = start();
        assertEquals(USER, names(a));
        first = rows(a).get(0);
        assertEquals("Beta's 2.0", text(first, R.id.textTitle));
        assertEquals("Size: 3 KB - Installed: " + AppActions.formatDate(3 * DAY),
                text(first, R.id.textSubTitle));
    }

    @Test
    public void retryButtonWhenNoAppIsFound() throws Exception {
        // The app's own package is removed after setup but before the queued scan runs. The scan
        // then finds nothing, and the tab shows a retry button.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(ctx.getPackageManager()).deletePackage(ctx.getPackageName());
        TestApps.runTasks();
        // The retry button is expected as the first child of the first view in the frame.
        ViewGroup tab = (ViewGroup) ((ViewGroup) a.findViewById(R.id.frame_layout)).getChildAt(0);
        Button retry = (Button) tab.getChildAt(0);
        assertEquals("Try again", retry.getText().toString());
        TestApps.install("p.alpha", "Alpha", false, DAY, 2048, true);
        // Retry scans again and now finds Alpha.
        retry.performClick();
        TestApps.runTasks();
        assertEquals("Alpha", names(a));
    }

    @Test
    public void systemListFromDrawerIsReadOnlyAndBackReturns() throws Exception {
        installApps();
        MainActivity a = start();
        // The system list is also newest first: SysB (5 days) before SysA (4).
        drawer(a, R.id.drawer_system_app);
        assertEquals("System apps", a.getSupportActionBar().getTitle().toString());
        assertEquals("SysB,SysA", names(a));
        assertEquals(2, AppDatabase.getInstance(ctx).getAllByFlag(1).size());
        View row = rows(a).get(0);
        // System rows have no checkbox, the FAB menu is hidden and a long press opens no dialog,
        // so nothing on this list can be acted on.
        assertEquals(View.GONE, row.findViewById(R.id.checkbox).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.fab_menu).getVisibility());
        int dialogs = ShadowDialog.getShownDialogs().size();
        row.performLongClick();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // Back from the system list returns to the user list and moves the drawer check back to
        // it.
        a.onBackPressed();
        assertEquals("User apps", a.getSupportActionBar().getTitle().toString());
        assertEquals(USER, names(a));
        Menu nav = ((NavigationView) a.findViewById(R.id.navigation_view)).getMenu();
        assertTrue(nav.findItem(R.id.drawer_userapp).isChecked());
        assertFalse(nav.findItem(R.id.drawer_system_app).isChecked());
    }

    @Test
    public void sortMenuOrdersBothLists() throws Exception {
        installApps();
        MainActivity a = start();
        Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        // Each sort id matches by index one expected user order and one expected system order.
        int[] ids = {R.id.sort_az_asc, R.id.sort_az_desc, R.id.sort_date_asc,
                R.id.sort_date_desc, R.id.sort_file_size_asc, R.id.sort_file_size_desc};
        // Worked example for size ascending: Gamma 1024, Alpha 2048, Beta's 3072, then this app.
        // For the system list, SysB 100 comes before SysA 200. Date ascending puts this app first,
        // then Alpha, Gamma and Beta's.
        String[] user = {"Alpha,Beta's,Gamma,Uninstaller", "Uninstaller,Gamma,Beta's,Alpha",
                "Uninstaller,Alpha,Gamma,Beta's", USER, "Gamma,Alpha,Beta's,Uninstaller",
                "Uninstaller,Beta's,Alpha,Gamma"};
        String[] system = {"SysA,SysB", "SysB,SysA", "SysA,SysB", "SysB,SysA", "SysB,SysA",
                "SysA,SysB"};
        for (int i = 0; i < ids.length; i++) {
            a.onOptionsItemSelected(menu.findItem(ids[i]));
            assertEquals(user[i], names(a));
            // The first visit loads the system list after the choice was made.
            drawer(a, R.id.drawer_system_app);
            assertEquals(system[i], names(a));
            // Back restores the user list, so the next sort is chosen there.
            a.onBackPressed();
        }
    }

    @Test
    public void filterByNameAndClear() throws Exception {
        installApps();
        MainActivity a = start();
        EditText filter = (EditText) a.findViewById(R.id.edit_filter);
        assertEquals(View.VISIBLE, a.findViewById(R.id.header_view).getVisibility());
        // "AL" matches case-insensitively inside the name, so it hits both Alpha and Uninstaller.
        filter.setText("AL");
        assertEquals("Alpha,Uninstaller", names(a));
        filter.setText("zz");
        assertEquals("", names(a));
        // The clear icon empties the field, and the full list returns.
        a.findViewById(R.id.image_clear).performClick();
        assertEquals("", filter.getText().toString());
        assertEquals(USER, names(a));
    }
}
