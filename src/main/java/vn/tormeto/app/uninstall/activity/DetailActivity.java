/*
 * Shows one app's details, found in AppDatabase by the package name in the intent's "pkg" extra;
 * when no record comes back the activity finishes at once and sets up nothing else. For a found
 * app it builds a DetailAppTabview, animates in floating buttons whose clicks land in onClick and
 * go to AppActions, loads a banner or native ad plus an interstitial, and reports the screen and
 * this app's installer to Google Analytics. The navigation drawer shares the toolbar icon with a
 * back action, and back presses may show the interstitial before leaving.
 */
package vn.tormeto.app.uninstall.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import unnamed.AdHelper;
import unnamed.AppActions;
import unnamed.AppDatabase;
import unnamed.AppInfo;
import unnamed.DeviceUtils;

import vn.tormeto.app.uninstall.R;
import vn.tormeto.app.uninstall.tabview.DetailAppTabview;

public class DetailActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {
    /**
     * Stays null when no app record was found, which is why onResume checks it before sending.
     */
    private Tracker analyticsTracker;
    private ViewGroup adsLayout;
    DrawerLayout drawerLayout;
    private DetailAppTabview tabview;
    private FloatingActionMenu moreActionMenu;
    /**
     * Record of the displayed app; onClick reads its package name for every app-specific action.
     */
    private AppInfo appInfo;
    private NavigationView navigationView;
    private InterstitialAd interstitialAd;
    /**
     * Wall-clock time at onCreate; onBackPressed needs at least 10000 ms since then before showing
     * the interstitial.
     */
    private long startTime;

    Toolbar toolbar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.text_detail_app_info);
        navigationView = (NavigationView) findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(this);
        Menu navigationViewMenu = navigationView.getMenu();
        // Both list-switching entries are hidden here; onNavigationItemSelected does nothing for
        // them on this screen.
        navigationViewMenu.findItem(R.id.drawer_userapp).setVisible(false);
        navigationViewMenu.findItem(R.id.drawer_system_app).setVisible(false);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle's open and closed callbacks only call through to the defaults.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout,
                toolbar, R.string.openDrawer, R.string.closeDrawer) {

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

            }
        };

        drawerLayout.addDrawerListener(toggle);
        // Matches the toggle's icon to whether the drawer is currently open.
        toggle.syncState();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Replaces the toggle's own icon handling: a tap closes an open drawer, otherwise the
        // listener is cleared so further taps do nothing and the screen finishes.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                } else {
                    toolbar.setNavigationOnClickListener(null);
                    finish();
                }
            }
        });

        startTime = System.currentTimeMillis();
        AppDatabase appDatabase = AppDatabase.getInstance(this);
        String packageName = getIntent().getStringExtra("pkg");
        appInfo = appDatabase.getByPackage(packageName);
        if (appInfo != null) {
            final ArrayList<View> fabList = new ArrayList<>();
            FloatingActionButton btnOpenApp = (FloatingActionButton) findViewById(R.id.fab_open_app);
            FloatingActionButton btnSaveApp = (FloatingActionButton) findViewById(R.id.fab_save_app);
            FloatingActionButton btnUninstallApp = (FloatingActionButton) findViewById(R.id.fab_uninstall);
            moreActionMenu = (FloatingActionMenu) findViewById(R.id.fab_more_action);
            FloatingActionButton btnShareApp = (FloatingActionButton) findViewById(R.id.fab_share);
            FloatingActionButton btnViewDetail = (FloatingActionButton) findViewById(R.id.fab_view_detail);
            FloatingActionButton btnOpenStore = (FloatingActionButton) findViewById(R.id.fab_goto_store);
            btnOpenApp.setOnClickListener(this);
            btnSaveApp.setOnClickListener(this);
            btnUninstallApp.setOnClickListener(this);
            btnOpenStore.setOnClickListener(this);
            btnViewDetail.setOnClickListener(this);
            btnShareApp.setOnClickListener(this);

            // Buttons start hidden without animation so the delayed posts below can animate them
            // in.
            btnOpenApp.hide(false);
            btnSaveApp.hide(false);
            btnUninstallApp.hide(false);
            moreActionMenu.hideMenuButton(false);
            moreActionMenu.setClosedOnTouchOutside(true);

            // The order sets the reveal sequence: the menu first, then uninstall, save and open.
            fabList.add(moreActionMenu);
            fabList.add(btnUninstallApp);
            fabList.add(btnSaveApp);
            fabList.add(btnOpenApp);

            final Handler handler = new Handler();
            // Each post waits 150 ms longer than the one before: the menu shows at 450 ms,
            // uninstall at 600, save at 750 and open at 900.
            int delay = 450;
            for (final View fab : fabList) {
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // The list holds both kinds of view, and each kind has its own animated
                        // show call.
                        if (fab instanceof FloatingActionButton) {
                            ((FloatingActionButton) fab).show(true);
                        } else if (fab instanceof FloatingActionMenu) {
                            ((FloatingActionMenu) fab).showMenuButton(true);
                        }
                    }
                }, delay);
                delay += 150;
            }
            // The tab view replaces whatever the frame layout held.
            tabview = new DetailAppTabview(this, appInfo);
            LinearLayout frameLayout = (LinearLayout) findViewById(R.id.frame_layout);
            frameLayout.removeAllViews();
            frameLayout.addView(tabview);
            adsLayout = (ViewGroup) findViewById(R.id.layout_ads);
            final boolean isTablet = DeviceUtils.isTablet(this);
            boolean isSmallScreen = DeviceUtils.isSmallBannerScreen(this);
            // Tablets get a native ad, other devices a banner flagged by whether the screen counts
            // as small.
            if (isTablet) {
                AdHelper.loadNativeAd(this, adsLayout, "ca-app-pub-0000000000000000/0000000000");
            } else {
                if (isSmallScreen) {
                    AdHelper.loadBanner(this, adsLayout, true);
                } else {
                    AdHelper.loadBanner(this, adsLayout, false);
                }
            }
            // Loaded now so it may be ready by the time the user presses back.
            interstitialAd = new InterstitialAd(this);
            AdHelper.loadInterstitial(this, interstitialAd);
            analyticsTracker = GoogleAnalytics.getInstance(this).newTracker("UA-00000000-0");
            analyticsTracker.enableExceptionReporting(true);
            analyticsTracker.enableAdvertisingIdCollection(true);
            analyticsTracker.enableAutoActivityTracking(true);
            analyticsTracker.setScreenName(this.getClass().getSimpleName());
            analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
            // Looks up the installer of this app itself, not of the displayed one: null becomes
            // "FromOthers", the Play Store package becomes "FromGooglePlay", and any other
            // installer name is sent unchanged.
            String installerPackage = getPackageManager().getInstallerPackageName(getPackageName());
            if (installerPackage == null) {
                installerPackage = "FromOthers";
            } else if (installerPackage.equalsIgnoreCase("com.android.vending")) {
                installerPackage = "FromGooglePlay";
            }
            // Records the installer label as an event action in the "Installer" category, with no
            // label.
            analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("Installer").setAction(installerPackage).setLabel(null).build());
        } else finish();
    }


    @Override
    protected void onResume() {
        super.onResume();
        AdHelper.resumeAd(adsLayout);
        // Sends a screen view on every resume, but only when onCreate found the app and created
        // the tracker.
        if (analyticsTracker != null) {
            analyticsTracker.setScreenName(this.getClass().getSimpleName());
            analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    @Override
    protected void onPause() {
        AdHelper.pauseAd(adsLayout);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        AdHelper.destroyAd(adsLayout);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and stays on the screen.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            long currentTime = System.currentTimeMillis();
            if (tabview != null) {
                // The interstitial shows only when the tab view has not shown an ad, at least 10 s
                // have passed and the ad has loaded; for example, a back press 8 s after onCreate
                // skips it. The activity is left either way.
                if (!tabview.isAdShown() && (currentTime - startTime >= 10000) && interstitialAd != null) {
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                    }
                }
            }
            super.onBackPressed();
        }
    }

    @Override
    public final boolean onNavigationItemSelected(MenuItem menuItem) {
        // Every selection closes the drawer before acting on the item.
        drawerLayout.closeDrawers();
        switch (menuItem.getItemId()) {
            case R.id.drawer_userapp:
                break;
            case R.id.drawer_system_app:
                break;
            case R.id.drawer_favourite:
                // Opens the store page of this app, not of the displayed one.
                AppActions.openStorePage(this, getPackageName());
                break;
            case R.id.drawer_moreapp:
                AppActions.openMoreApps(this);
                break;
            case R.id.drawer_downloaded:
                startActivity(new Intent(this, StorageAppActivity.class));
                break;
            case R.id.drawer_settings:
                startActivity(new Intent(this, AppPreferenceActivity.class));
                break;
            default:
                break;

        }

        // Returning false leaves the tapped item unmarked as selected in the drawer.
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.fab_uninstall:
                    if (appInfo != null && appInfo.getPackageName() != null) {
                        // An app with a launcher goes to the system uninstall. Otherwise, unless this
                        // app is a system app, only the database record is removed.
                        if (AppActions.hasMainLauncher(this, appInfo.getPackageName())) {
                            AppActions.uninstallApp(this, appInfo.getPackageName());
                        } else {
                            if (!AppActions.isSystemApp(this)) {
                                AppDatabase.getInstance(this).deleteByPackage(appInfo.getPackageName());
                            }
                        }
                    }
                    // Finishing happens after any uninstall tap, including when neither branch
                    // ran.
                    finish();
                    break;
                case R.id.fab_open_app:
                    if (appInfo != null && appInfo.getPackageName() != null) {
                        AppActions.openApp(this, appInfo.getPackageName());
                    }
                    break;
                case R.id.fab_goto_store:
                    // Items inside the more-actions menu close it, with animation, before acting.
                    moreActionMenu.close(true);
                    if (appInfo != null && appInfo.getPackageName() != null) {
                        AppActions.openStorePage(this, appInfo.getPackageName());
                    }
                    break;
                case R.id.fab_view_detail:
                    moreActionMenu.close(true);
                    if (appInfo != null && appInfo.getPackageName() != null) {
                        AppActions.openAppDetails(this, appInfo.getPackageName());
                    }
                    break;
                case R.id.fab_share:
                    moreActionMenu.close(true);
                    // Shares this app's name with a version label that getVersionLabel builds from
                    // "1.0.0", a share text, and the store link of the displayed app.
                    AppActions.shareApp(this, getString(R.string.app_name) + AppActions.getVersionLabel(this, "1.0.0"), getString(R.string.text_share_app), AppActions.getStoreUrl(appInfo.getPackageName()));
                    break;
                case R.id.fab_save_app:
                    // Backup of the displayed app is left to the tab view.
                    tabview.backupApp(appInfo);
                    break;
            }
        }
    }
}
