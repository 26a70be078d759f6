/*
 * Hosts the main screen, which shows either the installed-app tab or the system-app tab in one
 * content frame and passes the floating buttons, sort menu and toolbar uninstall action to that
 * tab. Both tabs are built on first use and kept, so switching between them through the drawer or
 * the back key keeps their state. userAppMode records which tab is showing and decides where
 * select-all and uninstall act. In onCreate, the package name, the signing signature and a held
 * permission are compared with SupperActivity's byte arrays. A mismatched name or signature, or a
 * held permission, shows a warning that closes the activity; otherwise ads are loaded into
 * adContainer.
 */
package vn.tormeto.app.uninstall.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.MobileAds;

import unnamed.AdHelper;
import unnamed.AppActions;
import unnamed.DeviceUtils;

import vn.tormeto.app.uninstall.R;
import vn.tormeto.app.uninstall.tabview.AbstractTabView;
import vn.tormeto.app.uninstall.tabview.InstalledAppTabView;
import vn.tormeto.app.uninstall.tabview.SystemAppTabView;

public class MainActivity extends SupperActivity implements View.OnClickListener {

	private FrameLayout contentFrame;
	private FloatingActionMenu floatingMenu;

	private AbstractTabView installedAppTab;
	private AbstractTabView systemAppTab;

	/**
	 * True while the installed-app tab is on screen; uninstall acts only in this mode.
	 */
	private boolean userAppMode = true;
	/**
	 * Flipped by each select-all press; decides whether the next press checks or unchecks every
	 * item.
	 */
	private boolean allSelected;
	// The sort last picked from the menu, also given to the system tab when it is first built.
	// -1 until one is picked: a list keeps the date order it loads in.
	private int sortType = -1;
	/**
	 * Paired with sortType and passed along with it to each tab.
	 */
	private boolean sortAscending = false;

	private FloatingActionButton selectAllFab;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// SupperActivity sets the layout and toolbar here, so findViewById and getSupportActionBar
		// only work after this call.
		super.onCreate(savedInstanceState);

		contentFrame = (FrameLayout) findViewById(R.id.frame_layout);
		getSupportActionBar().setTitle(R.string.text_drawer_user_app);

		selectAllFab = (FloatingActionButton) findViewById(R.id.fab_select_all);
		FloatingActionButton uninstallFab = (FloatingActionButton) findViewById(R.id.fab_uninstall);
		selectAllFab.setOnClickListener(this);
		uninstallFab.setOnClickListener(this);

		floatingMenu = (FloatingActionMenu) findViewById(R.id.fab_menu);
		floatingMenu.setClosedOnTouchOutside(true);

		/* show user app by default */
		showTab(false);

		/* check developer and permission */
		boolean success = false;
		// Both sides are trimmed and compared ignoring case, so surrounding whitespace or letter
		// case alone never triggers the warning.
		String devSign = AppActions.getAppSignature(this, getPackageName())
				.trim();
		String encodedSign = new String(encodedSignature).trim();
		// Checked in order: package name, then signature, then whether the app holds the
		// permission built from encodedPermission. Only the first condition that matches shows a
		// dialog, and the later checks are skipped.
		if (!getPackageName().equalsIgnoreCase(
				new String(encodedPackageName))) {
			showWarningDialog(R.string.dialog_message_dev_other);
			// Here success means a warning was shown, and it keeps the ad setup below from
			// running.
			success = true;
		} else if (!encodedSign.equalsIgnoreCase(devSign)) {
			showWarningDialog(R.string.dialog_message_dev_other);
			success = true;
		} else if (AppActions.hasPermission(this,
				new String(encodedPermission))) {
			showWarningDialog(R.string.dialog_message_permission_sms);
			success = true;
		}

		if (!success) {

			adContainer = (ViewGroup) findViewById(R.id.layout_ads);
			boolean isTabletDevice = DeviceUtils.isTablet(this);
			boolean isSmallScreen = DeviceUtils.isSmallBannerScreen(this);

			// MobileAds is initialized before any ad load below.
			MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
			
			// Tablets get a native ad; phones get a banner, with the flag taken from
			// DeviceUtils.isSmallBannerScreen.
			if (isTabletDevice) {
				AdHelper.loadNativeAd(this, adContainer,
						"ca-app-pub-0000000000000000/0000000001");
			} else {
				if (isSmallScreen) {
					AdHelper.loadBanner(this, adContainer, true);
				} else {
					AdHelper.loadBanner(this, adContainer, false);
				}
			}
		}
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
		super.onDestroy();
		AdHelper.destroyAd(adContainer);

		// Each tab that was built is refreshed once and then dropped; a tab never opened stays
		// null and is skipped.
		if (installedAppTab != null) {
			installedAppTab.refreshList();
			installedAppTab = null;
		}
		if (systemAppTab != null) {
			systemAppTab.refreshList();
			systemAppTab = null;
		}
	}

	@Override
	public void onBackPressed() {
		// On the user tab, back first closes an open drawer. Otherwise it asks for a rating, and
		// both buttons finish the activity; the positive one also opens the store page. On the
		// system tab, back returns to the user tab instead of leaving.
		if (userAppMode) {
			if (isDrawerOpen()) {
				closeDrawerIfOpen();
			} else {
				new AlertDialog.Builder(this)
						.setIcon(R.drawable.ic_launcher)
						.setTitle(R.string.dialog_title_rate)
						.setMessage(R.string.dialog_message_rate)
						.setNegativeButton(R.string.dialog_button_later,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										finish();
									}
								})
						.setPositiveButton(R.string.dialog_button_ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										finish();
										AppActions.openStorePage(
												MainActivity.this,
												getPackageName());
									}
								}).show();
			}
		} else {
			closeDrawerIfOpen();
			// Checks the drawer item by hand so the highlight matches the tab that showTab brings
			// back.
			MenuItem item = getNavigationView().getMenu().findItem(
					R.id.drawer_userapp);
			if (item != null) {
				item.setChecked(true);
			}
			showTab(false);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_sort, menu);

		// add uninstall menu item
		menu.add(0, R.id.fab_uninstall, 0,
				R.string.text_fab_uninstall_it)
				.setVisible(false)
				.setIcon(R.drawable.fab_delete)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						uninstallSelected();
						return false;
					}
				})
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Picking the already checked sort does nothing. The codes are 0 date, 1 name and 2 size;
		// for example, sort_az_desc calls sortTabs(1, false). Items that match no case are still
		// checked and go on to super.
		if (!item.isChecked()) {
			item.setChecked(true);

			switch (item.getItemId()) {
			case R.id.sort_az_asc:
				sortTabs(1, true);
				break;
			case R.id.sort_date_asc:
				sortTabs(0, true);
				break;
			case R.id.sort_file_size_asc:
				sortTabs(2, true);
				break;
			case R.id.sort_az_desc:
				sortTabs(1, false);
				break;
			case R.id.sort_date_desc:
				sortTabs(0, false);
				break;
			case R.id.sort_file_size_desc:
				sortTabs(2, false);
				break;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected final void handleDrawerItem(int idRes) {
		// Only the two tab items reach here, because SupperActivity forwards nothing else.
		switch (idRes) {
		case R.id.drawer_userapp:
			showTab(false);
			break;
		case R.id.drawer_system_app:
			showTab(true);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// Closes the floating menu without animation before acting, even when v is null.
		if (floatingMenu != null) {
			floatingMenu.close(false);
		}
		if (v == null) {
			return;
		}
		switch (v.getId()) {
		case R.id.fab_select_all:
			// The label and icon swap to the opposite action, so after selecting all the button
			// offers to unselect.
			if (!allSelected) {
				allSelected = true;
				selectAllFab
						.setLabelText(getString(R.string.text_fab_unselect_all));
				selectAllFab.setImageResource(R.drawable.fab_unselect_all);
				selectAllItems(true);
			} else {
				allSelected = false;
				selectAllFab
						.setLabelText(getString(R.string.text_fab_select_all));
				selectAllFab.setImageResource(R.drawable.fab_select_all);
				selectAllItems(false);
			}
			break;
		case R.id.fab_uninstall:
			uninstallSelected();
			break;
		}
	}

	private void showWarningDialog(int messageResId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_title_warning);
		// The message is passed through Html.fromHtml, so the string resources may carry markup.
		builder.setMessage(Html.fromHtml(getString(messageResId)));
		// Any dismissal finishes the activity and opens the store page for the package built from
		// encodedPackageName.
		builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
				AppActions.openStorePage(MainActivity.this, new String(
						encodedPackageName));
			}
		});
		builder.show();
	}

	public final void updateUninstallMenu(boolean visible) {
		// Does nothing until onCreateOptionsMenu has added the item.
		if (getToolbar() != null && getToolbar().getMenu() != null) {
			MenuItem item = getToolbar().getMenu().findItem(R.id.fab_uninstall);
			if (item != null) {
				item.setVisible(visible);
			}
		}
	}

	private void uninstallSelected() {
		// In system mode nothing is uninstalled. Afterwards the toolbar item stays visible only if
		// checked items remain.
		if (userAppMode && installedAppTab != null) {
			installedAppTab.uninstallChecked();
			updateUninstallMenu(installedAppTab.hasCheckedItems());
		}
	}

	private void showTab(boolean showSystemApp) {
		if (showSystemApp) {
			// A tab is built only on first show and then reused. Each show replaces the frame's
			// child with the chosen tab.
			if (systemAppTab == null) {
				systemAppTab = new SystemAppTabView(this);
				// The remembered sort is applied only when the tab is built; later changes reach
				// it through sortTabs.
				systemAppTab.setSortOrder(sortType, sortAscending);
			}
			contentFrame.removeAllViews();
			contentFrame.addView(systemAppTab);
			// The system tab hides the floating menu and the uninstall item, so neither can act on
			// it.
			floatingMenu.setVisibility(View.GONE);

			userAppMode = false;
			updateUninstallMenu(false);
			getSupportActionBar().setTitle(R.string.text_drawer_system_app);
		} else {
			if (installedAppTab == null) {
				installedAppTab = new InstalledAppTabView(this);
			}
			contentFrame.removeAllViews();
			contentFrame.addView(installedAppTab);
			floatingMenu.setVisibility(View.VISIBLE);

			userAppMode = true;
			// Restores the uninstall item if items were still checked when the user tab was left.
			updateUninstallMenu(installedAppTab.hasCheckedItems());
			getSupportActionBar().setTitle(R.string.text_drawer_user_app);
		}
	}

	/**
	 * The order is stored for tabs built later and applied at once to each tab that already
	 * exists.
	 */
	private void sortTabs(int sortType, boolean ascending) {
		this.sortType = sortType;
		this.sortAscending = ascending;
		if (installedAppTab != null) {
			installedAppTab.setSortOrder(sortType, ascending);
		}
		if (systemAppTab != null) {
			systemAppTab.setSortOrder(sortType, ascending);
		}
	}

	private void selectAllItems(final boolean checked) {
		if (userAppMode) {
			if (installedAppTab != null) {
				// The change runs 50 ms later on the tab's own view queue. The runnable reads the
				// tab field when it runs, not when it is posted.
				installedAppTab.postDelayed(new Runnable() {
					@Override
					public void run() {
						installedAppTab.setAllChecked(checked);
						updateUninstallMenu(checked);
					}
				}, 50);
			}
		} else {
			if (systemAppTab != null) {
				systemAppTab.postDelayed(new Runnable() {
					@Override
					public void run() {
						systemAppTab.setAllChecked(checked);
						updateUninstallMenu(checked);
					}
				}, 50);
			}
		}
	}
}
