/*
 * Shared base for the drawer screens. It sets the activity_main layout, makes the toolbar the
 * action bar, wires the drawer toggle and navigation listener, and sends an analytics screen view
 * plus an installer-source event. The two tab items go to the subclass through handleDrawerItem;
 * the others open the store page, more apps, the storage screen or settings. The byte arrays and
 * adContainer are shared with subclasses: MainActivity turns the arrays into strings with new
 * String(...), and each subclass fills and manages adContainer.
 */
package vn.tormeto.app.uninstall.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import unnamed.AppActions;

import vn.tormeto.app.uninstall.R;

public abstract class SupperActivity extends AppCompatActivity implements
		NavigationView.OnNavigationItemSelectedListener {
	protected static final byte[] encodedPermission = new byte[] { 97, 110,
			100, 114, 111, 105, 100, 46, 112, 101, 114, 109, 105, 115, 115,
			105, 111, 110, 46, 83, 69, 78, 68, 95, 83, 77, 83 };
	protected static final byte[] encodedSignature = new byte[] { 65, 119, 57,
			97, 116, 54, 120, 48, 111, 66, 81, 79, 53, 56, 109, 120, 69, 110,
			67, 86, 85, 109, 82, 47, 119, 106, 107, 61 };
	protected static final byte[] encodedPackageName = new byte[] { 118, 110,
			46, 97, 115, 116, 117, 100, 105, 111, 46, 97, 112, 112, 46, 117,
			110, 105, 110, 115, 116, 97, 108, 108 };
	private NavigationView navigationView;

	private DrawerLayout drawerLayout;
	private Toolbar toolbar;
	private Tracker tracker;

	/**
	 * Set by subclasses in their onCreate and used by their ad lifecycle calls.
	 */
	protected ViewGroup adContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		navigationView = (NavigationView) findViewById(R.id.navigation_view);
		navigationView.setNavigationItemSelectedListener(this);

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(
				this, drawerLayout, toolbar, R.string.openDrawer,
				R.string.closeDrawer) {
			// Both overrides only call super.
			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
			}

		};
		drawerLayout.addDrawerListener(actionBarDrawerToggle);
		// Syncs the toggle icon with the drawer's current state after setup.
		actionBarDrawerToggle.syncState();

		// The tracker reports exceptions, collects the advertising id and tracks activities
		// automatically, and each activity reports under its class name.
		tracker = GoogleAnalytics.getInstance(this).newTracker("UA-00000000-0");
		
		tracker.enableExceptionReporting(true);
		tracker.enableAdvertisingIdCollection(true);
		tracker.enableAutoActivityTracking(true);
		
		tracker.setScreenName(getClass().getSimpleName());
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
		
		String installer = getPackageManager().getInstallerPackageName(
				getPackageName());
		// A null installer becomes FromOthers and the Play Store package becomes FromGooglePlay;
		// any other installer is sent under its own package name.
		if (installer == null) {
			installer = "FromOthers";
		} else {
			if (installer.equalsIgnoreCase("com.android.vending"))
				installer = "FromGooglePlay";
		}
		tracker.send(new HitBuilders.EventBuilder().setCategory("Installer")
				.setAction(installer).setLabel(null).build());
	}

	@Override
	protected void onResume() {
		// Sends another screen view on each resume, in addition to the one sent in onCreate.
		if(tracker != null) {
			tracker.setScreenName(getClass().getSimpleName());
			tracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
			drawerLayout.closeDrawer(GravityCompat.START);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public final boolean onNavigationItemSelected(MenuItem item) {
		// Closes the drawers before acting. The method returns false, so the view does not check
		// items itself; only the two tab items are checked here, explicitly.
		drawerLayout.closeDrawers();
		switch (item.getItemId()) {
		case R.id.drawer_userapp:
		case R.id.drawer_system_app:
			item.setChecked(true);
			handleDrawerItem(item.getItemId());
			break;
		case R.id.drawer_favourite:
			AppActions.openStorePage(this, getPackageName());
			break;
		case R.id.drawer_moreapp:
			AppActions.openMoreApps(this);
			break;
		case R.id.drawer_downloaded:
			startActivity(new Intent(this,
					StorageAppActivity.class));
			break;
		case R.id.drawer_settings:
			startActivity(new Intent(this,
					AppPreferenceActivity.class));
			break;
		}
		return false;
	}

	/**
	 * Called only for drawer_userapp and drawer_system_app.
	 */
	protected abstract void handleDrawerItem(int idRes);

	protected final void setupToolbarNavigation() {
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
					drawerLayout.closeDrawer(GravityCompat.START);
				} else {
					// Clears its own listener before finishing so a second tap does nothing.
					toolbar.setNavigationOnClickListener(null);
					finish();
				}
			}
		});
	}

	protected final void closeDrawerIfOpen() {
		if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
			drawerLayout.closeDrawer(GravityCompat.START);
		}
	}

	protected final boolean isDrawerOpen() {
		return drawerLayout.isDrawerOpen(GravityCompat.START);
	}

	protected final NavigationView getNavigationView() {
		return navigationView;
	}

	protected final Toolbar getToolbar() {
		return toolbar;
	}
}
