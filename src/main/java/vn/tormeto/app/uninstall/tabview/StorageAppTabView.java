/*
 * Lists the APK archives found in an "UninstallPlus" folder on external storage and lets the user
 * rename, delete, share or install each one. The same four actions are offered from a row's
 * quick-menu popup and from a long-press dialog. queryPackages builds one AppInfo per archive.
 * showPackages puts the list in a SavedAppListAdapter and wires the window's filter box to
 * adapter.filter through onTextChanged. Both menus store the chosen row in the shared position
 * field, and the delete and rename confirmations read it later to update that row. Deleting the
 * last row replaces the list with a no-data message.
 */
package vn.tormeto.app.uninstall.tabview;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Locale;

import unnamed.AppActions;
import unnamed.AppInfo;
import unnamed.BaseListAdapter;
import unnamed.SavedAppListAdapter;

import vn.tormeto.app.uninstall.R;

public class StorageAppTabView extends AbstractTabView implements TextWatcher, BaseListAdapter.ItemLongClickListener, SavedAppListAdapter.OnQuickMenuListener {
    /**
     * Row index of the item whose menu was opened most recently. The delete and rename callbacks
     * read this field after the user confirms, not the index the menu was opened with, so it must
     * be set before any dialog is shown. Opening another menu overwrites it.
     */
    int position;

    public StorageAppTabView(Activity activity) {
        super(activity);
        startLoading();
    }

    @Override
    protected final void showLoading() {
        // The header holding the filter box stays hidden while loading; showPackages makes it
        // visible again once the list exists.
        hideHeaderView();
    }

    @Override
    protected final ArrayList<AppInfo> queryPackages() {
        ArrayList<AppInfo> list = new ArrayList<>();
        // Only names ending in exactly ".apk" or ".APK" match, so a file named "x.Apk" is skipped.
        // listFiles returns null when the folder is missing or is not a directory, which the check
        // below handles by returning an empty list.
        File[] files = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "UninstallPlus" + File.separator).listFiles(new FilenameFilter() {
            @Override
            public final boolean accept(File dir, String name) {
                return name.endsWith(".apk") || name.endsWith(".APK");
            }
        });
        if (files != null) {
            for (File file : files) {
                // getPackageArchiveInfo returns null for an archive it cannot parse. buildAppItem
                // then returns an AppInfo with no package fields, and the row still gets the file
                // name, path and time set below.
                AppInfo appInfo = buildAppItem(activity.getPackageManager().getPackageArchiveInfo(file.getPath(), PackageManager.GET_META_DATA));
                // Rows are labelled with the file name, for example "backup.apk", rather than with
                // the package's own label.
                appInfo.setAppName(file.getName());
                appInfo.setSourcePath(file.getPath());
                // The file's modification time is stored here so that sortByDate in showPackages
                // can order the rows by it.
                appInfo.setLastUpdateTime(file.lastModified());
                list.add(appInfo);
            }
        }
        return list;
    }

    @Override
    protected final void showRetryButton() {
        // Despite its name, this replaces whatever the tab shows with a centred no-data text. It
        // runs when there is nothing to list and also after the last archive is deleted.
        removeAllViews();
        TextView tvEmpty = new TextView(activity);
        tvEmpty.setText(R.string.text_no_data);
        setGravity(Gravity.CENTER);
        addView(tvEmpty, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected final void showPackages(ArrayList<AppInfo> list) {
        super.showPackages(list);
        View recycleView = activity.getLayoutInflater().inflate(R.layout.layout_recycleview, this, false);
        // recyclerView and adapter are fields this tab shares with its base class; the other
        // methods here reach the list through adapter.
        recyclerView = (RecyclerView) recycleView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setHasFixedSize(true);
        adapter = new SavedAppListAdapter(activity, list);
        adapter.setLongClickListener(this);
        ((SavedAppListAdapter) adapter).setQuickMenuListener(this);
        adapter.sortByDate(false);
        // backupItems is called after sortByDate, so whatever it saves is already in sorted order.
        adapter.backupItems();
        recyclerView.setAdapter(adapter);
        setGravity(Gravity.TOP);
        addView(recycleView);

        Window window = activity.getWindow();
        // getWindow can return null, and in that case the filter header is not shown or wired,
        // while the list is still displayed.
        if (window != null) {
            window.findViewById(R.id.header_view).setVisibility(View.VISIBLE);
            final EditText filterEdit = (EditText) window.findViewById(R.id.edit_filter);
            ((ImageView) window.findViewById(R.id.image_clear)).setOnClickListener(new OnClickListener() {
                @Override
                public final void onClick(View v) {
                    filterEdit.setText("");
                }
            });
            // Every edit to the filter box reaches onTextChanged below, which passes the whole
            // current text to the adapter.
            filterEdit.addTextChangedListener(this);
        }
    }

    @Override
    public final void onQuickMenuClick(View view, int position) {
        // A null row ends the method without opening a menu, and the stored position is then left
        // unchanged.
        final AppInfo info = adapter.getItem(position);
        if (info != null) {
            // The row is saved here because the delete and rename dialogs finish later, after this
            // method has returned.
            this.position = position;
            PopupMenu popupMenu = new PopupMenu(activity, view);
            popupMenu.getMenuInflater().inflate(R.menu.menu_popup, popupMenu.getMenu());
            popupMenu.show();
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public final boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.popup_share:
                            File sourcePath = new File(info.getSourcePath());
                            try {
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("application/vnd.android.package-archive");
                                // Any exception thrown while building the intent or starting the
                                // chooser is swallowed by the catch below, so a failed share shows
                                // the user nothing.
                                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(sourcePath));
                                intent.putExtra(Intent.EXTRA_TEXT, "\n\n-------------\n" + activity.getString(R.string.app_name) + "\nLink: market://details?id=" + activity.getPackageName());
                                activity.startActivity(Intent.createChooser(intent, "Share"));
                            } catch (Exception e) {
                            }
                            break;
                        case R.id.popup_delete:
                            final String name = info.getAppName();
                            final File file = new File(info.getSourcePath());
                            new AlertDialog.Builder(activity)
                                    .setTitle(name)
                                    .setMessage(R.string.dialog_message_delete_file)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public final void onClick(DialogInterface dialog, int which) {
                                            try {
                                                // The row is removed only if delete returns true.
                                                // The empty check after it runs either way, so the
                                                // no-data text appears only once no rows are left.
                                                if (file.delete()) {
                                                    // This reads the shared field, so the row removed is
                                                    // the one from the most recently opened menu.
                                                    adapter.removeItem(StorageAppTabView.this.position);
                                                    adapter.notifyChanged();
                                                }
                                                if (adapter.isEmpty()) {
                                                    showRetryButton();
                                                }
                                            } catch (Exception e) {
                                            }
                                        }
                                    })
                                    .setNegativeButton(android.R.string.cancel, null)
                                    .show();
                            break;
                        case R.id.popup_rename:
                            final View layoutView = activity.getLayoutInflater().inflate(R.layout.layout_edittext, StorageAppTabView.this, false);
                            final EditText editText = (EditText) layoutView.findViewById(R.id.edit_text);
                            final File sourceFile = new File(info.getSourcePath());
                            // The field is pre-filled with the full current name, extension
                            // included, for example "backup.apk".
                            editText.setText(sourceFile.getName());
                            // showSoftInput needs the field to be inside a window that is already
                            // showing. Posting the request 100 ms later lets the dialog built
                            // below be shown first.
                            editText.postDelayed(new Runnable() {
                                @Override
                                public final void run() {
                                    InputMethodManager imeManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imeManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
                                }
                            }, 100L);
                            new AlertDialog.Builder(activity)
                                    .setTitle(R.string.text_drawer_rename)
                                    .setView(layoutView)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public final void onClick(DialogInterface dialog, int which) {
                                            InputMethodManager imeManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                            imeManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                                            // Surrounding spaces are trimmed, and ".apk" is
                                            // appended unless the name already ends with it in any
                                            // letter case. For example, " my app " becomes "my
                                            // app.apk", "Foo.APK" stays as it is, and an empty
                                            // entry becomes ".apk".
                                            String newName = editText.getText().toString().trim();
                                            if (!newName.toLowerCase(Locale.getDefault()).endsWith(".apk")) {
                                                newName += ".apk";
                                            }
                                            // The new file stays in the same folder as the old
                                            // one; only its name changes.
                                            File renamedFile = new File(sourceFile.getParent(), newName);
                                            // renameTo returns false on failure, and an existing file
                                            // of that name is not replaced. In both cases the row
                                            // keeps its old name and path, and no message is shown.
                                            if (!renamedFile.exists() && sourceFile.renameTo(renamedFile)) {
                                                // The row is updated in place rather than reloaded.
                                                // Its name is set to the new file name, matching
                                                // what queryPackages would show.
                                                AppInfo rowInfo = adapter.getItem(StorageAppTabView.this.position);
                                                if (rowInfo != null) {
                                                    rowInfo.setAppName(newName);
                                                    rowInfo.setSourcePath(renamedFile.getPath());
                                                    adapter.notifyChanged();
                                                }
                                            }
                                        }
                                    })
                                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public final void onClick(DialogInterface dialog, int which) {
                                            InputMethodManager imeManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                            imeManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                                        }
                                    })
                                    .show();
                            break;
                        case R.id.popup_install:
                            AppActions.install(activity, info.getSourcePath());
                            break;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public final void onItemLongClick(int position) {
        this.position = position;
        // The order of this array fixes the indexes handled in onClick: 0 is rename, 1 is delete,
        // 2 is share and 3 is install.
        final CharSequence[] items = {activity.getString(R.string.text_drawer_rename), activity.getString(R.string.text_drawer_delete), activity.getString(R.string.text_drawer_share), activity.getString(R.string.text_drawer_install)};
        final AppInfo info = adapter.getItem(position);
        if (info != null) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
            alertDialog.setIcon(info.getIcon());
            alertDialog.setTitle(info.getAppName());
            alertDialog.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            // This is the same rename flow as the popup's rename case, and a
                            // change to one needs the same change in the other.
                            final View layoutView = activity.getLayoutInflater().inflate(R.layout.layout_edittext, StorageAppTabView.this, false);
                            final EditText editText = (EditText) layoutView.findViewById(R.id.edit_text);
                            final File sourceFile = new File(info.getSourcePath());
                            editText.setText(sourceFile.getName());
                            editText.postDelayed(new Runnable() {
                                @Override
                                public final void run() {
                                    InputMethodManager imeManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imeManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
                                }
                            }, 100L);
                            new AlertDialog.Builder(activity)
                                    .setTitle(R.string.text_drawer_rename)
                                    .setView(layoutView)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public final void onClick(DialogInterface dialog, int which) {
                                            InputMethodManager imeManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                            imeManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                                            String newName = editText.getText().toString().trim();
                                            if (!newName.toLowerCase(Locale.getDefault()).endsWith(".apk")) {
                                                newName += ".apk";
                                            }
                                            File renamedFile = new File(sourceFile.getParent(), newName);
                                            // An existing file with the new name is never
                                            // replaced, and a failed rename leaves the row as it
                                            // was.
                                            if (!renamedFile.exists() && sourceFile.renameTo(renamedFile)) {
                                                AppInfo rowInfo = adapter.getItem(StorageAppTabView.this.position);
                                                if (rowInfo != null) {
                                                    rowInfo.setAppName(newName);
                                                    rowInfo.setSourcePath(renamedFile.getPath());
                                                    adapter.notifyChanged();
                                                }
                                            }
                                        }
                                    })
                                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public final void onClick(DialogInterface dialog, int which) {
                                            InputMethodManager imeManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                            imeManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                                        }
                                    })
                                    .show();
                            break;
                        case 1:
                            final String name = info.getAppName();
                            final File file = new File(info.getSourcePath());
                            new AlertDialog.Builder(activity)
                                    .setTitle(name)
                                    .setMessage(R.string.dialog_message_delete_file)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public final void onClick(DialogInterface dialog, int which) {
                                            try {
                                                // This is the same delete flow as the popup's delete
                                                // case: the row is removed only after a successful
                                                // delete, and the empty check always runs.
                                                if (file.delete()) {
                                                    adapter.removeItem(StorageAppTabView.this.position);
                                                    adapter.notifyChanged();
                                                }
                                                if (adapter.isEmpty()) {
                                                    showRetryButton();
                                                }
                                            } catch (Exception e) {
                                            }
                                        }
                                    })
                                    .setNegativeButton(android.R.string.cancel, null)
                                    .show();
                            break;
                        case 2:
                            // This is the same share flow as the popup's share case, with the same
                            // text and the same swallowed exceptions.
                            File sourcePath = new File(info.getSourcePath());
                            try {
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("application/vnd.android.package-archive");
                                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(sourcePath));
                                intent.putExtra(Intent.EXTRA_TEXT, "\n\n-------------\n" + activity.getString(R.string.app_name) + "\nLink: market://details?id=" + activity.getPackageName());
                                activity.startActivity(Intent.createChooser(intent, "Share"));
                            } catch (Exception e) {
                            }
                            break;
                        case 3:
                            AppActions.install(activity, info.getSourcePath());
                            break;
                    }
                }
            });
            alertDialog.show();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // adapter stays null until showPackages runs, so text typed before the list exists is not
        // used for filtering.
        if (s != null && adapter != null) {
            adapter.filter(s.toString());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Copies package fields from an archive's PackageInfo. The installer name and the icon are
     * then looked up among installed packages using that package name.
     */
    private AppInfo buildAppItem(PackageInfo p) {
        PackageManager pm = activity.getPackageManager();
        AppInfo appInfo = new AppInfo();
        try {
            // When p is null (an unparsable archive), nothing is set here, including the icon.
            if (p != null && pm != null) {
                appInfo.setPackageName(p.packageName);
                appInfo.setVersionName(p.versionName);
                appInfo.setVersionCode(p.versionCode);
                String installedFrom = pm.getInstallerPackageName(p.packageName);
                appInfo.setInstalledFrom(installedFrom);
                appInfo.setIcon(pm.getApplicationIcon(p.packageName));
            }
        } catch (Exception e) {
            // If a lookup fails, for example because the archive's package is not installed, the
            // row gets the default activity icon. pm cannot be null here, because the try body
            // only calls into pm after checking it.
            appInfo.setIcon(pm.getDefaultActivityIcon());
            e.printStackTrace();
        }
        return appInfo;
    }
}
