/*
 * Shows StorageAppTabView alone in SupperActivity's shared layout, with an up arrow that closes
 * the screen. The drawer's tab and storage items and the floating menu are hidden, so nothing here
 * can switch tabs or open another copy of this screen. It loads a native ad on tablets or a banner
 * on phones, plus an interstitial. On back, the interstitial is shown only if it has loaded and at
 * least 10 s have passed since onCreate.
 */
package vn.tormeto.app.uninstall.activity;

import android.os.Bundle;
import com.github.clans.fab.FloatingActionMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.InterstitialAd;

import unnamed.AdHelper;
import unnamed.DeviceUtils;

import vn.tormeto.app.uninstall.R;
import vn.tormeto.app.uninstall.tabview.StorageAppTabView;

public class StorageAppActivity extends SupperActivity {

	private InterstitialAd interstitialAd;
	private long openedAtMillis;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FrameLayout contentFrame = (FrameLayout) findViewById(R.id.frame_layout);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.text_drawer_downloaded);

		// The toolbar arrow closes an open drawer first and otherwise finishes the activity.
		setupToolbarNavigation();
		contentFrame.removeAllViews();
		contentFrame.addView(new StorageAppTabView(this));

		// Hides these items so the drawer cannot switch tabs or stack another storage screen.
		Menu menu = getNavigationView().getMenu();
		menu.findItem(R.id.drawer_userapp).setVisible(false);
		menu.findItem(R.id.drawer_system_app).setVisible(false);
		menu.findItem(R.id.drawer_downloaded).setVisible(false);

		FloatingActionMenu floatingMenu = (FloatingActionMenu) findViewById(R.id.fab_menu);
		floatingMenu.setVisibility(View.GONE);

		openedAtMillis = System.currentTimeMillis();
		adContainer = (ViewGroup) findViewById(R.id.layout_ads);
		boolean isTabletDevice = DeviceUtils.isTablet(this);
		boolean isSmallScreen = DeviceUtils.isSmallBannerScreen(this);
		
		if (isTabletDevice) {
			AdHelper.loadNativeAd(this, adContainer, "ca-app-pub-0000000000000000/0000000001");
		} else {
			if (isSmallScreen) {
				AdHelper.loadBanner(this, adContainer, true);
			} else {
				AdHelper.loadBanner(this, adContainer, false);
			}
		}

		interstitialAd = new InterstitialAd(this);
		AdHelper.loadInterstitial(this, interstitialAd);
	}

	@Override
	protected void onResume() {
		AdHelper.resumeAd(adContainer);
		super.onResume();
	}

	@Override
	protected void onPause() {
		AdHelper.pauseAd(adContainer);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		AdHelper.destroyAd(adContainer);
		super.onDestroy();
	}

	/**
	 * Left empty because the tab items that would call it are hidden.
	 */
	@Override
	protected final void handleDrawerItem(int idRes) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		// For example, back after 12 s with a loaded ad shows it, while back after 5 s does not.
		// The usual back handling runs in both cases.
		if (System.currentTimeMillis() - openedAtMillis >= 10 * 1000L) {
			if (interstitialAd != null && interstitialAd.isLoaded()) {
				interstitialAd.show();
			}
		}
		super.onBackPressed();
	}
}
