/*
 * Checks the screen that lists saved APK files from the UninstallPlus folder on external storage.
 * A test first creates files with file, then opens StorageAppActivity through open, which also
 * runs the queued background tasks so the folder scan finishes. It reads the list through titles
 * and drives rows through row, quickMenu and longPress. These helpers share the activity field and
 * always pick the newest dialog or popup window, so each call must follow the action that opens
 * it. Order, the name filter, renaming, deleting, sharing, installing and leaving the screen are
 * checked against both the list and the files on disk.
 */
package vn.tormeto.app.uninstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import vn.tormeto.app.uninstall.activity.MainActivity;
import vn.tormeto.app.uninstall.activity.StorageAppActivity;

/** The saved-APK screen, its list, filter, quick menu and long-press actions. */
@RunWith(RobolectricTestRunner.class)
public class StorageAppTest {
    /**
     * The MIME type that both the share intent and the install intent must carry.
     */
    private static final String APK_TYPE = "application/vnd.android.package-archive";
    /**
     * Set in setUp but created only by file, so a test that makes no file opens the screen with no
     * folder at all.
     */
    private File dir;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        TestApps.setUp();
        dir = new File(Environment.getExternalStorageDirectory(), "UninstallPlus");
    }

    @After
    public void tearDown() {
        TestApps.tearDown();
    }

    @Test
    public void listsApksNewestFirstAndFiltersByName() throws Exception {
        // Times are in seconds. Newest first gives New.APK (3000), mid.apk (2000), old.apk (1000),
        // and readme.txt is left out although it is newest, so the name decides whether a file is
        // listed and the time decides its order.
        file("old.apk", 1000);
        file("New.APK", 3000);
        file("mid.apk", 2000);
        file("readme.txt", 4000);
        open();
        assertEquals(Arrays.asList("New.APK", "mid.apk", "old.apk"), titles());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.header_view).getVisibility());

        ((EditText) activity.findViewById(R.id.edit_filter)).setText("OLD");
        assertEquals(Arrays.asList("old.apk"), titles());
        activity.findViewById(R.id.image_clear).performClick();
        assertEquals(Arrays.asList("New.APK", "mid.apk", "old.apk"), titles());
    }

    @Test
    public void extensionRuleKeepsApkAndUpperApkAndUnreadableArchives() throws Exception {
        file("x.apk", 5000); // zero bytes: not a readable archive
        // Only names ending in exactly .apk or .APK are kept. c.Apk, a name with more after .apk,
        // and a name with no dot are all dropped, and the empty content of every file is never
        // checked.
        file("b.APK", 4000);
        file("c.Apk", 3000);
        file("d.apk.bak", 2000);
        file("eapk", 1000);
        open();
        assertEquals(Arrays.asList("x.apk", "b.APK"), titles());
    }

    @Test
    public void noFolderOrNoApkShowsNoData() throws Exception {
        // The tab shows only the no-data text in two cases: when the folder is missing, and when
        // the folder holds files but no APK.
        open();
        assertNoData();
        file("notes.txt", 1000);
        open();
        assertNoData();
    }

    @Test
    public void opensFromMainDrawerHidesListEntriesAndBackOrUpCloses() throws Exception {
        // The drawer_downloaded entry of MainActivity starts this screen. Its intent is captured
        // and reused, so each pass opens the screen exactly as the drawer does.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu()
                .performIdentifierAction(R.id.drawer_downloaded, 0);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(StorageAppActivity.class.getName(), next.getComponent().getClassName());

        // The first pass closes with the back key and the second with the up button, each on a
        // freshly built activity.
        for (boolean back : new boolean[] {true, false}) {
            open(next);
            Menu drawer = ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu();
            // The entries for the list types are hidden on this screen, while settings stays
            // visible.
            for (int id : new int[] {R.id.drawer_userapp, R.id.drawer_system_app, R.id.drawer_downloaded}) {
                assertFalse(drawer.findItem(id).isVisible());
            }
            assertTrue(drawer.findItem(R.id.drawer_settings).isVisible());
            DrawerLayout layout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
            layout.openDrawer(GravityCompat.START, false);
            // With the drawer open, the first close only shuts the drawer. The drawer slides on
            // scroll frames, so three rounds of one idle second plus computeScroll let it finish
            // before the check.
            close(back);
            for (int i = 0; i < 3; i++) {
                idle();
                layout.computeScroll(); // the drawer slides on drawn frames
            }
            assertFalse(layout.isDrawerOpen(GravityCompat.START) || activity.isFinishing());
            // The second close, with the drawer shut, finishes the activity.
            close(back);
            assertTrue(activity.isFinishing());
        }
    }

    private void close(boolean back) {
        if (back) {
            activity.onBackPressed();
        } else {
            upButton().performClick();
        }
    }

    @Test
    public void renameFromQuickMenuAddsExtension() throws Exception {
        file("x.apk", 1000);
        open();
        quickMenu("x.apk", R.id.popup_rename);
        // A name typed without an extension gets .apk added, and the file on disk is renamed too.
        rename("game");
        assertTrue(new File(dir, "game.apk").exists());
        assertFalse(new File(dir, "x.apk").exists());
        assertEquals(Arrays.asList("game.apk"), titles());
    }

    @Test
    public void renameRulesKeepTypedExtensionTrimAndFollowTheNewPath() throws Exception {
        file("a.apk", 2000);
        file("x.apk", 1000);
        open();
        // Long-press item 0 is rename. Game.APK is kept as typed with no second extension, and the
        // renamed file stays after a.apk because it keeps its older time.
        longPress("x.apk", 0);
        rename("Game.APK");
        assertEquals(Arrays.asList("a.apk", "Game.APK"), titles());
        quickMenu("Game.APK", R.id.popup_rename);
        // The leading and trailing spaces of "  My.APK " are trimmed.
        rename("  My.APK ");
        assertEquals(Arrays.asList("a.apk", "My.APK"), titles());
        // The row now points at My.APK, so a rename started from it works. The folder ends up
        // holding exactly the two listed names.
        longPress("My.APK", 0);
        rename(" game");
        assertEquals(Arrays.asList("a.apk", "game.apk"), titles());
        assertEquals(Arrays.asList("a.apk", "game.apk"), sorted(dir.list()));
        // The name of another saved APK replaces nothing.
        longPress("game.apk", 0);
        // "a" would become a.apk, and "a.apk" is taken, so both attempts leave the list and the
        // disk unchanged.
        rename("a");
        quickMenu("game.apk", R.id.popup_rename);
        rename("a.apk");
        assertEquals(Arrays.asList("a.apk", "game.apk"), titles());
        assertEquals(Arrays.asList("a.apk", "game.apk"), sorted(dir.list()));
        // Item 3 (install) opens the URI of game.apk, which shows that the row follows the path
        // after renames.
        longPress("game.apk", 3);
        assertEquals(Uri.fromFile(new File(dir, "game.apk")),
                shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void deleteFromLongPressAfterConfirmShowsNoDataWhenLastGoes() throws Exception {
        File x = file("x.apk", 1000);
        open();
        // Item 1 is delete. It removes the file only after the positive button, and removing the
        // last file switches the tab to the no-data view.
        longPress("x.apk", 1);
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(x.exists());
        assertNoData();
    }

    @Test
    public void deleteRulesCancelKeepsAndDeletedFileStaysOutOfFilter() throws Exception {
        File a = file("a.apk", 2000);
        File b = file("b.apk", 1000);
        open();
        quickMenu("a.apk", R.id.popup_delete);
        // The negative button cancels the delete, so the file and its row both stay.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(a.exists());
        assertEquals(Arrays.asList("a.apk", "b.apk"), titles());

        quickMenu("a.apk", R.id.popup_delete);
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(a.exists());
        assertTrue(b.exists());
        assertEquals(Arrays.asList("b.apk"), titles());
        EditText filter = (EditText) activity.findViewById(R.id.edit_filter);
        // Typing and then clearing the filter rebuilds the list from the full set. a.apk staying
        // out shows that deleting removed it from that set too, not only from the shown rows.
        filter.setText("apk");
        filter.setText("");
        assertEquals(Arrays.asList("b.apk"), titles());
    }

    @Test
    public void shareFromQuickMenuSendsTheFileInAChooser() throws Exception {
        File x = file("x.apk", 1000);
        open();
        quickMenu("x.apk", R.id.popup_share);
        // Share wraps ACTION_SEND in a chooser, with the file URI as EXTRA_STREAM and the APK
        // type. Long-press item 2 builds the same thing.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(x), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(APK_TYPE, send.getType());
        longPress("x.apk", 2);
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(x), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(APK_TYPE, send.getType());
    }

    @Test
    public void installFromQuickMenuOrLongPressOpensTheInstaller() throws Exception {
        File x = file("x.apk", 1000);
        open();
        quickMenu("x.apk", R.id.popup_install);
        // Install is ACTION_VIEW with the file URI and the APK type, whether it comes from the
        // quick menu or from long-press item 3.
        assertInstall(x, shadowOf(activity).getNextStartedActivity());
        longPress("x.apk", 3);
        assertInstall(x, shadowOf(activity).getNextStartedActivity());
    }

    private static void assertInstall(File apk, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.fromFile(apk), intent.getData());
        assertEquals(APK_TYPE, intent.getType());
    }

    private File file(String name, long modifiedSeconds) throws Exception {
        // Creates the folder if needed and writes an empty file, cutting an existing one to zero
        // bytes. The time is multiplied by 1000 because setLastModified takes milliseconds, and
        // the test fails if the file system refuses it.
        dir.mkdirs();
        File f = new File(dir, name);
        new FileOutputStream(f).close();
        assertTrue(f.setLastModified(modifiedSeconds * 1000));
        return f;
    }

    private static List<String> sorted(String[] names) {
        // File.list gives no order, so the names are copied and sorted before comparing. The
        // natural String order puts upper case before lower case.
        List<String> list = new ArrayList<>(Arrays.asList(names));
        Collections.sort(list);
        return list;
    }

    private void open() {
        open(new Intent(RuntimeEnvironment.getApplication(), StorageAppActivity.class));
    }

    private void open(Intent intent) {
        // The folder scan runs as an AsyncTask on the paused executor, which runs nothing until
        // runTasks asks it to.
        activity = Robolectric.buildActivity(StorageAppActivity.class, intent).setup().get();
        TestApps.runTasks();
    }

    private static void idle() {
        // Runs every main-looper task that falls due within one second, including delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    }

    private RecyclerView list() {
        RecyclerView rv = (RecyclerView) activity.findViewById(R.id.recyclerView);
        // A RecyclerView creates row views only during layout, so without this call it would have
        // no children to search.
        TestApps.layOut(rv);
        return rv;
    }

    private List<String> titles() {
        // Filter changes and dialog results reach the list through the looper, so it is drained
        // before the rows are read.
        idle();
        return TestApps.titles((RecyclerView) activity.findViewById(R.id.recyclerView));
    }

    private View row(String title) {
        RecyclerView rv = list();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            // Only rows that layout created are searched. A missing title fails the test with an
            // AssertionError.
            if (title.equals(((TextView) row.findViewById(R.id.textTitle)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Taps the row's quick-menu button, then the item of the popup list it shows. */
    private void quickMenu(String title, int itemId) {
        row(title).findViewById(R.id.img_quick_menu).performClick();
        idle();
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        // The popup is its own window, so the last view added to the window manager is taken as
        // the popup and searched for its ListView. Its items are MenuItems, matched by id.
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
        ListView popup = findList(windows.get(windows.size() - 1));
        for (int i = 0; i < popup.getCount(); i++) {
            if (((MenuItem) popup.getItemAtPosition(i)).getItemId() == itemId) {
                // Child i is passed as the row view for position i.
                popup.performItemClick(popup.getChildAt(i), i, popup.getItemIdAtPosition(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no popup item");
    }

    private static ListView findList(View view) {
        // A depth-first search that returns the first ListView it finds, or null when the view
        // tree has none.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Long-presses the row and picks item which (rename, delete, share, install). */
    private void longPress(String title, int which) {
        row(title).performLongClick();
        idle();
        ListView items = dialog().getListView();
        // The long-press dialog lists the four actions. which is passed as both the position and
        // the id, with no row view.
        items.performItemClick(null, which, which);
        idle();
    }

    private void rename(String typed) {
        ((EditText) dialog().findViewById(R.id.edit_text)).setText(typed);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    private static AlertDialog dialog() {
        // Takes the newest dialog. It must be a support AlertDialog, or the cast throws.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private View upButton() {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The first ImageButton in the toolbar is taken as the up button.
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        throw new AssertionError("no up button");
    }

    private void assertNoData() {
        // The tab in frame_layout must hold exactly one child, the no-data text, with no list
        // beside it.
        ViewGroup tab = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.frame_layout)).getChildAt(0);
        assertEquals(1, tab.getChildCount());
        assertEquals(activity.getString(R.string.text_no_data), ((TextView) tab.getChildAt(0)).getText().toString());
    }
}
