/*
 * Drives the preference activity under Robolectric and checks what tapping each entry does. setUp
 * builds the activity through TestApps and drains the main looper. Each tap goes through click,
 * which finds the entry by key in the fragment's list and returns the activity start that tap
 * caused, or null when it started nothing. The first test walks the link, about, cache, tips and
 * up entries in order. The second adds mail handlers to the package manager one at a time and
 * watches the feedback entry move to a different intent after each one.
 */
package vn.tormeto.app.uninstall;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.*;
import android.os.Looper;
import android.preference.Preference;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.*;

import com.github.machinarius.preferencefragment.PreferenceFragment;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import unnamed.AppActions;
import unnamed.AppDatabase;
import vn.tormeto.app.uninstall.activity.AppPreferenceActivity;

/** The settings screen and what each of its entries does. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Context context;
    private AppPreferenceActivity activity;

    @Before
    public void setUp() throws Exception {
        context = TestApps.setUp();
        // setup() takes the activity through create, start, resume and visible. idle then runs
        // whatever start-up posted to the main looper, before any test looks for the list.
        activity = Robolectric.buildActivity(AppPreferenceActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // This shuts down the executor that TestApps.setUp installed for AsyncTask and restores
        // the default one, so queued tasks do not carry over into the next test.
        TestApps.tearDown();
    }

    /** Taps the entry with this key in the settings list, as the list's item click does. */
    private Intent click(String key) {
        // The fragment in frame_layout shows one list row per Preference, and the adapter's item
        // is that Preference, which is why its key can be compared.
        ListView list = ((PreferenceFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.frame_layout)).getListView();
        ListAdapter adapter = list.getAdapter();
        // There is no break, so every row with this key is clicked. If no row matches, nothing is
        // clicked and the method returns null.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
            }
        }
        // A start posted to the looper by the click is recorded only after this idle, so the read
        // below must come after it.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Any further recorded starts are dropped, so a later call can never return an intent that
        // belongs to this tap.
        shadowOf(activity).clearNextStartedActivities();
        return next;
    }

    @Test
    public void entriesOpenLinkAboutCacheAndTipsAndUpCloses() throws Exception {
        Intent link = click("pref_permission_meaning");
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertTrue(link.getDataString().startsWith("https://developer.android.com/"));

        click("pref_app_version");
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        ((android.support.v7.app.AlertDialog) about).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(about.isShowing());

        // A row is stored under flag 2 before the tap, so the empty result afterwards proves that
        // the entry removed rows rather than finding none.
        AppDatabase db = AppDatabase.getInstance(context);
        db.insert(AppActions.createAppInfo(context.getPackageManager(),
                TestApps.install("com.example.a", "A", false, 1000L, 10, true)), 2);
        click("pref_clear_cache");
        assertTrue(db.getAllByFlag(2).isEmpty());
        assertEquals(context.getString(R.string.toast_clear_cache), ShadowToast.getTextOfLatestToast());

        click("pref_tool_tip");
        Dialog tips = ShadowDialog.getLatestDialog();
        assertTrue(tips.isShowing());
        WebView web = (WebView) tips.findViewById(R.id.web_view);
        // The tips are loaded into the WebView as an HTML string. The shadow keeps the last
        // loadDataWithBaseURL call, and its markup is checked.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<b>Uninstall</b>"));

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // The up arrow is found as an ImageButton child of the toolbar, and clicking it must
        // finish the activity.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void feedbackMailFallsBackInOrderThenToasts() {
        // Robolectric records starts without checking that anything resolves them. So the first
        // choice is returned as is: SENDTO with a plain mailto URI, aimed at one fixed package.
        Intent compose = click("pref_feed_back");
        assertEquals("com.google.android.gm", compose.getComponent().getPackageName());
        assertEquals(Intent.ACTION_SENDTO, compose.getAction());
        assertEquals("mailto:feedback@mail.example", compose.getDataString());

        // From here on, startActivity throws when no activity resolves the intent. The same tap
        // then starts nothing and shows the email error toast, so the entry must handle that
        // failure instead of crashing.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertNull(click("pref_feed_back"));
        assertEquals(context.getString(R.string.toast_error_email), ShadowToast.getTextOfLatestToast());

        IntentFilter mailApp = new IntentFilter(Intent.ACTION_SENDTO);
        mailApp.addDataScheme("mailto");
        handle("com.example.mailto", mailApp);
        // With only a generic mailto handler present, the result is SENDTO whose URI also carries
        // a subject query built from the app name and version.
        Intent mailto = click("pref_feed_back");
        assertEquals(Intent.ACTION_SENDTO, mailto.getAction());
        assertTrue(mailto.getDataString().startsWith("mailto:feedback@mail.example?subject=Uninstaller1.0.0 (1): ["));

        // The mailto handler stays installed, yet adding a SEND handler for message/rfc822
        // switches the result to SEND. So SEND is tried before the generic mailto intent.
        handle("com.example.send", IntentFilter.create(Intent.ACTION_SEND, "message/rfc822"));
        Intent send = click("pref_feed_back");
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(new String[] {"feedback@mail.example"},
                send.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    /** Installs a mail app whose activity answers this filter. */
    private void handle(String pkg, IntentFilter filter) {
        // The activity must exist before a filter can be attached to it. CATEGORY_DEFAULT is added
        // because implicit startActivity only resolves activities whose filter lists that
        // category.
        ComponentName name = new ComponentName(pkg, pkg + ".Mail");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(name, filter);
    }
}
