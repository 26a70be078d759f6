/*
 * Drives the main list and the detail screen under Robolectric against a shadow package manager
 * seeded with custom permission groups, permissions and two packages. It checks the intents each
 * action starts, the detail texts, the two permission lists, the protection-level names and saving
 * an APK. The helpers click a view and then read the next started activity, so a null result means
 * the click started nothing. Confirmations go through ok(), which also runs queued tasks so a copy
 * has finished before the assertions read its results.
 */
package vn.tormeto.app.uninstall;

import static android.content.pm.PermissionInfo.PROTECTION_DANGEROUS;
import static android.content.pm.PermissionInfo.PROTECTION_NORMAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import unnamed.ApkStorage;
import unnamed.AppActions;
import unnamed.AppDatabase;
import unnamed.AppInfo;
import vn.tormeto.app.uninstall.activity.DetailActivity;
import vn.tormeto.app.uninstall.activity.MainActivity;
import vn.tormeto.app.uninstall.tabview.DetailAppTabview;

/** Long-press actions, the detail screen and saving an APK. */
@RunWith(RobolectricTestRunner.class)
public class DetailBackupTest {
    private static final String PKG = "com.example.notes";
    /**
     * Fixed time given to the installs. Both date rows of the detail screen show formatDate(T).
     */
    private static final long T = 1500000000000L;
    private Context ctx;
    private PackageManager pm;

    @Before
    public void setUp() throws Exception {
        ctx = TestApps.setUp();
        pm = ctx.getPackageManager();
        // The groups have plain labels. perm gives every permission the label "L"+name and the
        // description "D"+name, so each row shows which field it displays.
        group("g.one", "Group One");
        group("g.two", "Group Two");
        perm("p.net", "g.one", PROTECTION_NORMAL);
        perm("p.cam", "g.one", PROTECTION_DANGEROUS);
        perm("p.loc", "g.two", PROTECTION_DANGEROUS);
        perm("p.mic", "g.one", PROTECTION_DANGEROUS);
        // p.sig and p.vib have no group, so they can only appear in the per-permission list.
        perm("p.sig", null, PermissionInfo.PROTECTION_SIGNATURE | PermissionInfo.PROTECTION_FLAG_PRIVILEGED);
        perm("p.vib", null, PROTECTION_NORMAL);
        PackageInfo pi = TestApps.install(PKG, "Notes", false, T, 1234567, true);
        // p.x is requested but never added to the package manager, which produces the "Unknown
        // permission" row.
        pi.requestedPermissions = new String[]{"p.net", "p.cam", "p.loc", "p.mic", "p.sig", "p.x", "p.vib"};
        shadowOf(pm).installPackage(pi);
        // The installer name makes the detail screen show the store-installer text.
        pm.setInstallerPackageName(PKG, "com.android.vending");
        // Tool is installed with different flags and serves as the contrast case in the long-press
        // and detail tests.
        TestApps.install("com.example.tool", "Tool", false, T + 1, 10, false);
    }

    @After
    public void tearDown() {
        TestApps.tearDown();
    }

    @Test
    public void longPressOffersSixActions() {
        RecyclerView rv = mainList();
        // The six entries are, in order: share, store, app settings, open, uninstall, save. The
        // picks below rely on these indexes.
        assertEquals(6, longPress(rv, "Notes").getListView().getAdapter().getCount());
        Intent share = pick(rv, "Notes", 0);
        // Sharing goes through a chooser, so the ACTION_SEND intent is carried inside it as
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertEquals("market://details?id=" + PKG, pick(rv, "Notes", 1).getDataString());
        Intent settings = pick(rv, "Notes", 2);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + PKG, settings.getDataString());
        assertEquals(PKG + ".Main", pick(rv, "Notes", 3).getComponent().getClassName());
        assertEquals(Intent.ACTION_DELETE, pick(rv, "Notes", 4).getAction());
        // For Tool, the uninstall entry starts no activity. Afterwards its row and its cached
        // entry are both gone.
        assertNull(pick(rv, "Tool", 4));
        assertNull(row(rv, "Tool"));
        assertNull(AppDatabase.getInstance(ctx).getByPackage("com.example.tool"));
        // Save starts nothing and only opens the confirmation dialog.
        pick(rv, "Notes", 5);
        assertEquals(ctx.getString(R.string.dialog_message_save), message());
    }

    @Test
    public void rowTapOpensDetail() throws Exception {
        row(mainList(), "Notes").performClick();
        // Tapping a row starts DetailActivity with the package name under the "pkg" extra.
        Intent open = shadowOf((Application) ctx).getNextStartedActivity();
        assertEquals(PKG, open.getStringExtra("pkg"));
        Activity d = Robolectric.buildActivity(DetailActivity.class, open).setup().get();
        // Runs background loading so the views hold their final texts before they are read.
        TestApps.runTasks();
        assertTrue(((ImageView) d.findViewById(R.id.imgThumbnail)).getDrawable() != null);
        assertEquals("Notes 2.0", text(d, R.id.textTitle));
        assertEquals(ctx.getString(R.string.text_app_no_backup), text(d, R.id.textSubTitle));
        // 1234567 bytes: divided by 1024 gives 1205.6 and again gives 1.18, shown as "1.2 MB",
        // followed by the exact count with grouping.
        assertEquals("1.2 MB (1,234,567 bytes)", text(d, R.id.total_size));
        assertEquals(AppActions.formatDate(T), text(d, R.id.first_installed));
        assertEquals(AppActions.formatDate(T), text(d, R.id.last_installed));
        assertEquals(PKG, text(d, R.id.app_pkg));
        assertEquals(ctx.getString(R.string.text_main_launcher), text(d, R.id.app_main_launcher));
        assertEquals(ctx.getString(R.string.text_installer_android_vending), text(d, R.id.app_installer));
        // The test has no network, so the store row shows the offline text.
        assertEquals(ctx.getString(R.string.text_no_internet), text(d, R.id.app_playstore));
        assertEquals(PKG + ".Main", fab(d, R.id.fab_open_app).getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND, ((Intent) fab(d, R.id.fab_share).getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, fab(d, R.id.fab_view_detail).getAction());
        assertEquals("market://details?id=" + PKG, fab(d, R.id.fab_goto_store).getDataString());
        assertEquals(Intent.ACTION_DELETE, fab(d, R.id.fab_uninstall).getAction());
        // Pressing uninstall also finishes the detail screen.
        assertTrue(d.isFinishing());
        Intent unknown = new Intent(ctx, DetailActivity.class).putExtra("pkg", "com.example.none");
        // A package that is neither cached nor installed finishes the screen at once.
        assertTrue(Robolectric.buildActivity(DetailActivity.class, unknown).setup().get().isFinishing());
        Activity tool = detail("com.example.tool");
        assertNull(fab(tool, R.id.fab_uninstall));
        assertTrue(tool.isFinishing());
        assertNull(AppDatabase.getInstance(ctx).getByPackage("com.example.tool"));
    }

    @Test
    public void permissionsGroupedAndOrderedByLevel() throws Exception {
        Activity d = detail(PKG);
        ViewGroup grouped = (ViewGroup) d.findViewById(R.id.frame_parent0);
        ViewGroup single = (ViewGroup) d.findViewById(R.id.frame_parent1);
        // rows writes "title=subtitle;" for each row and brackets the hidden second frame.
        // Dangerous permissions are gathered under their group label, with the labels joined by ".
        // ". The normal p.net is hidden. p.sig, p.vib and p.x have no defined group and are left
        // out.
        assertEquals("Group One=Lp.cam. Lp.mic;Group Two=Lp.loc;[Group One=Lp.net;]", rows(grouped));
        // The per-permission list shows p.sig first, then the dangerous ones in requested order,
        // then the undefined p.x. The normal ones come last, in the hidden frame.
        assertEquals("p.sig=Dp.sig;p.cam=Dp.cam;p.loc=Dp.loc;p.mic=Dp.mic;p.x=Unknown permission;"
                + "[p.net=Dp.net;p.vib=Dp.vib;]", rows(single));
        View second = grouped.findViewById(R.id.frame_second);
        assertEquals(View.GONE, second.getVisibility());
        // showall toggles the hidden frame each time it is pressed.
        grouped.findViewById(R.id.showall).performClick();
        assertEquals(View.VISIBLE, second.getVisibility());
        grouped.findViewById(R.id.showall).performClick();
        assertEquals(View.GONE, second.getVisibility());
        // btnDetail and btnDefault switch which of the two lists is visible.
        d.findViewById(R.id.btnDetail).performClick();
        assertEquals(View.GONE, grouped.getVisibility());
        assertEquals(View.VISIBLE, single.getVisibility());
        d.findViewById(R.id.btnDefault).performClick();
        assertEquals(View.VISIBLE, grouped.getVisibility());
        assertEquals(View.GONE, single.getVisibility());
        // Tapping the first row, p.sig, shows its combined protection level in a dialog.
        single.getChildAt(0).performClick();
        assertEquals("Protection level: signature|privileged", message());
        // A group the platform does not define and a permission with no description.
        perm("p.odd", "g.none", PROTECTION_DANGEROUS);
        // A new PermissionInfo keeps protection level 0, which is normal, and has no description.
        PermissionInfo bare = new PermissionInfo();
        bare.name = "p.bare";
        bare.group = "g.two";
        bare.nonLocalizedLabel = "Lp.bare";
        shadowOf(pm).addPermissionInfo(bare);
        PackageInfo two = TestApps.install("com.example.two", "Two", false, T, 10, true);
        two.requestedPermissions = new String[]{"p.odd", "p.bare", "p.net", "p.cam"};
        shadowOf(pm).installPackage(two);
        Activity t = detail("com.example.two");
        // p.odd's group is not defined, so it is absent here. p.bare is normal and appears in the
        // hidden part under the Group Two label.
        assertEquals("Group One=Lp.cam;[Group Two=Lp.bare;Group One=Lp.net;]", rows((ViewGroup) t.findViewById(R.id.frame_parent0)));
        // p.bare's subtitle is empty because it has no description.
        assertEquals("p.odd=Dp.odd;p.cam=Dp.cam;[p.bare=;p.net=Dp.net;]", rows((ViewGroup) t.findViewById(R.id.frame_parent1)));
    }

    @Test
    public void protectionLevelNames() {
        assertEquals("dangerous", DetailAppTabview.protectionLevelToString(PROTECTION_DANGEROUS));
        // Flags are joined with "|" after the base level's name. The expected strings fix both the
        // names and their order.
        assertEquals("normal|appop|pre23", DetailAppTabview.protectionLevelToString(0xC0));
        assertEquals("signatureOrSystem|development|installer|verifier|preinstalled",
                DetailAppTabview.protectionLevelToString(0x723));
        // "????" is what a base level with no known name prints.
        assertEquals("????|privileged", DetailAppTabview.protectionLevelToString(0x1F));
    }

    @Test
    public void saveApkCopiesFileWithNotification() throws Exception {
        Activity d = detail(PKG);
        // Save starts no activity; it first asks for confirmation.
        assertNull(fab(d, R.id.fab_save_app));
        assertEquals(ctx.getString(R.string.dialog_message_save), message());
        ok();
        File saved = new File(Environment.getExternalStorageDirectory(), "UninstallPlus/Notes.apk");
        // The copy has the size Notes was installed with, showing the whole source file was
        // copied.
        assertEquals(1234567, saved.length());
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(saved.getPath(), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(ctx.getString(R.string.text_backup_completed), n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(ctx.getString(R.string.toast_success, " \"" + saved.getPath() + "\""), ShadowToast.getTextOfLatestToast());
        assertEquals(ctx.getString(R.string.text_app_backuped), text(d, R.id.textSubTitle));
        // Truncating the saved file shows whether the second save really overwrites it.
        new FileOutputStream(saved).close();
        fab(d, R.id.fab_save_app);
        // With the file already present, the dialog asks whether to replace it instead.
        assertEquals(ctx.getString(R.string.dialog_message_replace), message());
        ok();
        assertEquals(1234567, saved.length());
        // With storage unmounted, saving only shows a warning toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        fab(d, R.id.fab_save_app);
        assertEquals(ctx.getString(R.string.toast_warning_sdcard), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedCopyLeavesNoFile() throws Exception {
        Activity d = detail(PKG);
        fab(d, R.id.fab_save_app);
        // Deleting the source between the prompt and the confirmation makes the copy fail.
        new File(pm.getApplicationInfo(PKG, 0).sourceDir).delete();
        ok();
        assertEquals(ctx.getString(R.string.toast_cancel), ShadowToast.getTextOfLatestToast());
        // A failed copy leaves no file, posts no notification and keeps the "no backup" subtitle.
        assertTrue(!new File(ApkStorage.getApkBackupPath("Notes")).exists());
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).size());
        assertEquals(ctx.getString(R.string.text_app_no_backup), text(d, R.id.textSubTitle));

        // A source that reads more than its stated length fails mid-copy: the partial file goes.
        AppInfo info = AppDatabase.getInstance(ctx).getByPackage(PKG);
        info.setSourcePath("/proc/self/status");
        AppDatabase.getInstance(ctx).update(info);
        fab(detail(PKG), R.id.fab_save_app);
        ok();
        assertEquals(ctx.getString(R.string.toast_cancel), ShadowToast.getTextOfLatestToast());
        assertTrue(!new File(ApkStorage.getApkBackupPath("Notes")).exists());
    }

    @Test
    public void backupFileNamesDropInvalidCharacters() {
        String dir = Environment.getExternalStorageDirectory() + "/UninstallPlus/";
        // The colon and question mark are dropped while the space stays.
        assertEquals(dir + "Foo Bar.apk", ApkStorage.getApkBackupPath("Foo: Bar?"));
        assertEquals(dir + "abcdefghij.apk", ApkStorage.getApkBackupPath("a\\b/c:d*e?f\"g<h>i|j"));
        // Slashes are removed as well, so the name never reaches into subfolders.
        assertEquals(dir + "ABC.apk", ApkStorage.getApkBackupPath("A/B/C"));
    }

    private Activity detail(String pkg) throws Exception {
        // Caches the package's AppInfo before launching, then runs the queued tasks so the screen
        // is fully filled when returned.
        AppDatabase.getInstance(ctx).insert(AppActions.createAppInfo(pm, pm.getPackageInfo(pkg, 0)), 2);
        Activity d = Robolectric.buildActivity(DetailActivity.class,
                new Intent(ctx, DetailActivity.class).putExtra("pkg", pkg)).setup().get();
        TestApps.runTasks();
        return d;
    }

    private Intent fab(Activity d, int id) {
        d.findViewById(id).performClick();
        // getNextStartedActivity consumes the recorded intent and returns null when the click
        // started nothing.
        return shadowOf((Application) ctx).getNextStartedActivity();
    }

    private static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running tasks after the click lets a background copy finish before the caller asserts.
        TestApps.runTasks();
    }

    private static String rows(ViewGroup frame) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < frame.getChildCount(); i++) {
            View c = frame.getChildAt(i);
            // findViewById also matches the view itself, so a child that is the hidden frame is
            // rendered in brackets, recursively.
            ViewGroup second = (ViewGroup) c.findViewById(R.id.frame_second);
            s.append(second != null ? "[" + rows(second) + "]"
                    : text(c, R.id.textTitle) + "=" + text(c, R.id.textSubTitle) + ";");
        }
        return s.toString();
    }

    private RecyclerView mainList() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestApps.runTasks();
        return (RecyclerView) main.findViewById(R.id.recyclerView);
    }

    private View row(RecyclerView rv, String name) {
        TestApps.layOut(rv);
        for (int i = 0; i < rv.getChildCount(); i++) {
            // Titles hold the name, a space and the version, as in "Notes 2.0", so matching name +
            // " " avoids catching longer names.
            if (text(rv.getChildAt(i), R.id.textTitle).startsWith(name + " ")) {
                return rv.getChildAt(i);
            }
        }
        return null;
    }

    private AlertDialog longPress(RecyclerView rv, String name) {
        row(rv, name).performLongClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private Intent pick(RecyclerView rv, String name, int item) {
        // The item's position is also used as its id when the click is simulated.
        longPress(rv, name).getListView().performItemClick(null, item, item);
        return shadowOf((Application) ctx).getNextStartedActivity();
    }

    private static String text(Object v, int id) {
        // An activity is searched through its decor view, and anything else is treated as a view.
        View w = v instanceof Activity ? ((Activity) v).getWindow().getDecorView() : (View) v;
        return ((TextView) w.findViewById(id)).getText().toString();
    }

    private static String message() {
        // android.R.id.message is the AlertDialog's message text view.
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message);
    }

    private void group(String name, String label) {
        PermissionGroupInfo g = new PermissionGroupInfo();
        g.name = name;
        g.nonLocalizedLabel = label;
        shadowOf(pm).addPermissionGroupInfo(g);
    }

    private void perm(String name, String group, int level) {
        PermissionInfo p = new PermissionInfo();
        p.name = name;
        p.group = group;
        p.protectionLevel = level;
        p.nonLocalizedLabel = "L" + name;
        p.nonLocalizedDescription = "D" + name;
        shadowOf(pm).addPermissionInfo(p);
    }
}
