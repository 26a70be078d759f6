/*
 * Lists installed apps in a filterable, selectable RecyclerView and keeps that list in step with
 * package-change broadcasts. queryPackages serves the list from the AppDatabase cache under flag 2
 * and scans packages to fill the cache only when it is empty. showPackages builds the adapter,
 * wires the search field in the activity's header, and routes selection changes to the activity's
 * uninstall menu. A long press opens an action dialog. PackageChangeReceiver removes or adds rows
 * as broadcasts arrive, until refreshList unregisters it.
 */
package vn.tormeto.app.uninstall.tabview;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.ArrayList;

import unnamed.AppActions;
import unnamed.AppDatabase;
import unnamed.AppInfo;
import unnamed.AppListAdapter;
import unnamed.BaseListAdapter;
import unnamed.PrefsHelper;

import vn.tormeto.app.uninstall.R;
import vn.tormeto.app.uninstall.activity.MainActivity;

public class InstalledAppTabView extends AbstractTabView
        implements TextWatcher,
        BaseListAdapter.ItemLongClickListener,
        AppListAdapter.OnSelectionListener {
    /**
     * Created along with the view so the constructor can register it before loading begins.
     */
    private PackageChangeReceiver packageReceiver = new PackageChangeReceiver();

    public InstalledAppTabView(Activity activity) {
        super(activity);

        // Listens only for this app-defined action. The activity holds the registration, so it
        // must be unregistered through the same activity.
        activity.registerReceiver(packageReceiver,
                new IntentFilter("vn.tormeto.app.PACKAGE_CHANGED"));

        startLoading();
    }

    @Override
    public final void refreshList() {
        super.refreshList();

        // After a refresh the receiver is unregistered and set to null, so later broadcasts no
        // longer update this list. The null check keeps a second refresh from unregistering twice.
        if (packageReceiver != null) {
            activity.unregisterReceiver(packageReceiver);
            packageReceiver = null;
        }
    }

    @Override
    protected final void showLoading() {
        hideHeaderView();
    }

    @Override
	protected final ArrayList<AppInfo> queryPackages() {
		// Flag 2 selects the cached set. A null or empty result triggers a fresh scan, which is
		// stored under the same flag so the next query hits the cache.
		ArrayList<AppInfo> items = AppDatabase.getInstance(activity).getAllByFlag(2);
		if (items == null || items.isEmpty()) {
			items = loadPackages(false);
			
			AppDatabase.getInstance(activity).insertAll(items, 2);
		}
		return items;
	}

    @Override
    protected final void showPackages(final ArrayList<AppInfo> packageInfos) {
        super.showPackages(packageInfos);

        View view = activity.getLayoutInflater().inflate(
                R.layout.layout_recycleview, this, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setHasFixedSize(true);
        // The adapter takes this view as its click, long-click and selection listener. It is
        // sorted by date and backupItems is called on it before it is attached.
        adapter = new AppListAdapter(activity, R.layout.recycle_item,
                packageInfos);
        adapter.setItemClickListener(this);
        adapter.setLongClickListener(this);
        adapter.setSelectionListener(this);
        adapter.sortByDate(false);
        adapter.backupItems();
        recyclerView.setAdapter(adapter);

        setGravity(Gravity.TOP);

        addView(view);

        final Window w = activity.getWindow();
        // The header, filter field and clear icon live in the activity's window, not in this view.
        if (w != null) {
            // setup the header view
            View headerView = w.findViewById(R.id.header_view);
            headerView.setVisibility(VISIBLE);

            // setup search
            final EditText filterEdit = (EditText) w.findViewById(R.id.edit_filter);
            ImageView imageClear = (ImageView) w.findViewById(R.id.image_clear);
            imageClear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the text also fires onTextChanged, which refilters with an empty
                    // string, and the uninstall menu is hidden as well.
                    filterEdit.setText("");
                    setUninstallMenuVisible(false);
                }
            });

            filterEdit.addTextChangedListener(this);

            // setup keyboard
            filterEdit.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs 20 ms after setup, on the filter field's message queue.
                    hideKeyboard(filterEdit);
                }
            }, 20);
        }
    }

    @Override
    public final void onSelectionChanged(boolean selected) {
        setUninstallMenuVisible(selected);
    }

    @Override
	public final void onItemLongClick(final int position) {
		// The order of these entries fixes the which values handled below: 0 share, 1 store page,
		// 2 app details, 3 open, 4 uninstall, 5 save to storage.
		final CharSequence[] items = {
        		activity.getString(R.string.text_fab_share),
                activity.getString(R.string.text_fab_goto_store),
                activity.getString(R.string.text_fab_view_detail),
                activity.getString(R.string.text_fab_open_new_app),
                activity.getString(R.string.text_fab_uninstall_it),
                activity.getString(R.string.text_fab_save_sdcard)};
		final AppInfo appInfo = adapter.getItem(position);
		
		if (appInfo != null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setIcon(appInfo.getIcon());
            builder.setTitle(appInfo.getAppName());
            builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
                        case 0:
                            // The share title is this app's name followed by its version label,
                            // with "1.0.0" passed as the fallback.
                            String shareTitle = activity.getString(R.string.app_name) +
                                    AppActions.getVersionLabel(activity, "1.0.0");
                            final String shareText = activity.getString(R.string.text_share_app);
                            final String storeURL = AppActions.getStoreUrl(appInfo.getPackageName());
                            AppActions.shareApp(activity, shareTitle, shareText, storeURL);
                            break;
						case 1:
							AppActions.openStorePage(activity, appInfo.getPackageName());
							break;
						case 2:
							AppActions.openAppDetails(activity, appInfo.getPackageName());
							break;
						case 3:
							AppActions.openApp(activity, appInfo.getPackageName());
							break;
						case 4 :
                            // Apps with a launcher go to the system uninstall. Others are only
                            // dropped from the cache and the list, which also requires isSystemApp
                            // to be false. The row is found again by package, since a broadcast may
                            // have changed the list since the long press.
                            if (AppActions.hasMainLauncher(activity, appInfo.getPackageName())) {
                                AppActions.uninstallApp(activity, appInfo.getPackageName());
                            } else if (adapter != null && !AppActions.isSystemApp(activity)) {
								AppDatabase.getInstance(activity)
										.deleteByPackage(appInfo.getPackageName());
								adapter.removeItem(adapter.indexOfPackage(appInfo.getPackageName()));
								adapter.notifyChanged();
							}
							break;
						case 5 :
							backupApp(appInfo);
							break;
						default :
							break;
					}
				}
			});
            builder.show();
		}
	}

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Filters on every keystroke, using the whole current text.
        if (s != null && adapter != null) {
            adapter.filter(s.toString());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    private void setUninstallMenuVisible(boolean visible) {
        // Only MainActivity has the uninstall menu; in any other host the call is skipped.
        if (activity != null && activity instanceof MainActivity) {
            ((MainActivity) activity).updateUninstallMenu(visible);
        }
    }

    final class PackageChangeReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            boolean actionPackage = "vn.tormeto.app.PACKAGE_CHANGED".equals(intent.getAction());
            try {
                if (actionPackage) {
                    // A broadcast without extras throws here and the catch below swallows it, so a
                    // malformed broadcast changes nothing.
                    int task = intent.getExtras().getInt("flag", -1);
                    String pkg = intent.getExtras().getString("pkg", null);

                    // 2: package removed, 0: package added
                    if (task == 2) {
                        if (adapter != null && pkg != null) {
                            int position = adapter.indexOfPackage(pkg);
                            if (position >= 0) {
                                adapter.removeItem(position);
                                adapter.notifyChanged();
                            }

                            // Runs even when the package was not in the list, so the menu matches
                            // whatever selection remains.
                            setUninstallMenuVisible(adapter.hasSelection());
                        }
                    } else if (PrefsHelper.isFirstApp(activity) && task == 0) {
                        // Additions apply only while PrefsHelper.isFirstApp is true, and only for
                        // packages already stored in AppDatabase.
                        if (adapter != null && pkg != null) {
                            AppInfo appInfo = AppDatabase.getInstance(context)
                                    .getByPackage(pkg);
                            if (appInfo != null) {
                                adapter.addItem(appInfo);
                                adapter.notifyChanged();

                                if (recyclerView != null) {
                                    // Refreshes item decorations after the inserted row.
                                    recyclerView.invalidateItemDecorations();
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // do nothing
            }
        }
    }
}
