/*
 * Base for tabs that list installed packages and act on the ones the user picks. startLoading
 * shows a spinner, then runs the subclass's queryPackages on a background thread. It then shows
 * either the packages or a retry button, and records the outcome in listLoaded. Sorting,
 * select-all, uninstall and selection queries all work on the adapter that subclasses supply, and
 * all do nothing until a load has succeeded. The last sort asked for is kept and applied again
 * after each load. backupApp copies a package's APK to external storage in a BackupTask, which
 * shows its progress in a notification.
 */
package vn.tormeto.app.uninstall.tabview;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.os.AsyncTaskCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import unnamed.AppActions;
import unnamed.AppDatabase;
import unnamed.AppInfo;
import unnamed.ApkStorage;
import unnamed.AppListAdapter;
import unnamed.BaseListAdapter;

import vn.tormeto.app.uninstall.R;
import vn.tormeto.app.uninstall.activity.DetailActivity;

public abstract class AbstractTabView extends LinearLayout implements BaseListAdapter.ItemClickListener {

    /**
     * Host activity, used to inflate views, build dialogs, reach the PackageManager and start
     * DetailActivity.
     */
    protected Activity activity;
    protected int orientation = -1;

    protected RecyclerView recyclerView;
    /**
     * Never assigned in this class. setSortOrder, setAllChecked, uninstallChecked, hasCheckedItems
     * and refreshList all do nothing while it is null.
     */
    protected AppListAdapter adapter;

    /**
     * Static, so it is shared by every tab view. Each confirmed backup takes the next value as its
     * notification id, starting at 1, so two backups running at once keep separate notifications.
     */
    private static int notificationCounter = 1;
    // Flag which indicates whether the list is ready.
    private boolean listLoaded;
    // The last sort asked for, applied when a list finishes loading; -1 (none) keeps the date
    // order the list loads in.
    private int sortType = -1;
    private boolean sortAscending = false;

    public AbstractTabView(Activity context) {
        super(context);
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        setOrientation(LinearLayout.VERTICAL);
        listLoaded = false;
        this.activity = context;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig != null && newConfig.orientation != orientation) {
            orientation = newConfig.orientation;
        }
    }

    /**
     * Safe to call again from the retry button, because it first removes whatever the tab is
     * showing. executeParallel runs the task on the thread-pool executor rather than the serial
     * one. As a result, queryPackages runs off the UI thread and must not touch views.
     */
    public final void startLoading() {
        this.removeAllViews();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            View loadingView = this.activity.getLayoutInflater().inflate(R.layout.progressbar, this,
                    false);
            this.setGravity(Gravity.CENTER);
            this.addView(loadingView);
        } else {
            ProgressBar bar = new ProgressBar(activity);
            this.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            this.addView(bar, p);
        }

        AsyncTaskCompat.executeParallel(new AsyncTask<Void, Void, ArrayList<AppInfo>>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoading();
            }

            @Override
            protected ArrayList<AppInfo> doInBackground(Void... params) {
                return queryPackages();
            }

            @Override
            protected void onPostExecute(ArrayList<AppInfo> result) {
                // An empty result is treated like a failure, so the user sees the retry button
                // instead of an empty list.
                if (result == null || result.isEmpty()) {
                    showRetryButton();
                    listLoaded = false;
                } else {
                    showPackages(result);
                    listLoaded = true;
                    // Applies any sort asked for while the list was still loading. listLoaded is
                    // set first, because setSortOrder does nothing while it is false.
                    setSortOrder(sortType, sortAscending);
                }
            }

        });
    }

    /**
     * Returns the list of packages to display in this tab.
     *
     * @return list of packages
     */
    protected abstract ArrayList<AppInfo> queryPackages();

    /**
     * Called before the packages are loaded.
     */
    protected abstract void showLoading();

    /**
     * Finds header view in the parent activity and hides it.
     */
    protected final void hideHeaderView() {
        Window window = activity.getWindow();
        if (window == null) {
            return;
        }
        View headerView = window.findViewById(R.id.header_view);
        if (headerView != null) {
            headerView.setVisibility(View.GONE);
        }
    }

    /**
     * Removes all views from this tab; subclasses add a view which displays the retrieved
     * packages.
     *
     * @param packages retrieved packages
     */
    protected void showPackages(ArrayList<AppInfo> packages) {
        // Removes the spinner added by startLoading. An override that skips this call leaves the
        // spinner above its own view.
        removeAllViews();
    }

    /**
     * Explicitly removes all views from this tab and sets a button which user may hit to refresh
     * installed packages.
     */
    protected void showRetryButton() {
        // The button calls startLoading, which swaps it for the spinner again.
        this.removeAllViews();

        Button retryButton = new Button(activity);
        retryButton.setText(R.string.text_try_again);
        retryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoading();
            }
        });
        this.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        this.addView(retryButton, p);
    }

    @Override
    public final void onItemClick(int position) {
        String pkgName = null;
        if (adapter != null) {
            pkgName = adapter.getItem(position).getPackageName();
        }
        Intent intent = new Intent(activity, DetailActivity.class);
        intent.putExtra("pkg", pkgName);
        activity.startActivity(intent);

    }

    /**
     * Sorts packages by the specified criterion.
     *
     * @param sortType  0 date, 1 name, 2 size
     * @param ascending true for ascending order
     */
    public final void setSortOrder(int sortType, boolean ascending) {
        // Both values are stored even before a load, so a later successful load can apply them. A
        // value other than 0, 1 or 2 is stored but matches no case, so nothing is re-sorted.
        this.sortType = sortType;
        sortAscending = ascending;
        if (listLoaded) {
            // Make sure that adapter is ready
            if (adapter == null) {
                return;
            }
            switch (sortType) {
                case 0:
                    adapter.sortByDate(ascending);
                    break;
                case 1:
                    adapter.sortByName(ascending);
                    break;
                case 2:
                    adapter.sortBySize(ascending);
                    break;
            }
        }
    }

    /**
     * Selects or unselects all items in the list.
     *
     * @param selectAll true for select all items, false otherwise
     */
    public final void setAllChecked(boolean selectAll) {
        // Unlike sorting, a select-all request made before the list loads is dropped, not
        // remembered.
        if (listLoaded) {
            if (adapter != null) {
                adapter.selectAll(selectAll);
            }
        }
    }

    /**
     * Handles all selected items. A package with a launcher goes to the system uninstall; any
     * other package is removed from the list and the database unless this app is a system app.
     */
    public final void uninstallChecked() {
        // A launcher package stays in the list until the package broadcast drops it.
        // AppActions.isSystemApp is checked per item, and when it is true the other items are
        // skipped. Only packages still found in the adapter are deleted from the database.
        if (listLoaded) {
            if (adapter != null) {
                ArrayList<AppInfo> uninstall = adapter.getSelectedItems();
                // Returns early when nothing is selected, so the adapter is not refreshed.
                if (uninstall.isEmpty()) {
                    return;
                }
                boolean shouldReload = false;
                for (AppInfo info : uninstall) {
                    if (AppActions.hasMainLauncher(activity, info.getPackageName())) {
                        AppActions.uninstallApp(activity, info.getPackageName());
                        continue;
                    }
                    if (adapter != null) {
                        if (AppActions.isSystemApp(activity)) {
                            continue;
                        }
                        // A negative index means the package is no longer in the adapter, so it is
                        // neither removed nor deleted from the database.
                        int index = adapter.indexOfPackage(info.getPackageName());
                        if (index >= 0) {
                            adapter.removeItem(index);
                            AppDatabase.getInstance(activity)
                                    .deleteByPackage(info.getPackageName());
                            shouldReload = true;
                        }
                    }
                }
                // Reload list if necessary
                if (shouldReload) {
                    // The adapter is refreshed once after the loop, and only if at least one item
                    // was removed.
                    adapter.notifyChanged();
                }
            }
        }
    }

    /**
     * Tells whether this tab view has checked apps.
     *
     * @return true if has checked apps, false otherwise
     */
    public final boolean hasCheckedItems() {
        // Returns false before a successful load or without an adapter.
        if (listLoaded) {
            if (adapter != null) {
                return adapter.hasSelection();
            }
        }
        return false;
    }

    /**
     * Empty hook. BackupTask calls it on the UI thread, with true only when the whole APK was
     * copied.
     */
    protected void onBackupFinished(boolean result) {
    }

    /**
     * Walks the installed packages from last to first and keeps those whose FLAG_SYSTEM bit
     * matches sysPkg. With sysPkg false, for example, only packages without the bit are kept. Each
     * item is added right away, while its size arrives later in the observer callback, possibly
     * after this list has been returned. Until then, the item keeps whatever size
     * AppActions.createAppInfo gave it. No refresh is triggered when a size arrives.
     */
    protected final ArrayList<AppInfo> loadPackages(final boolean sysPkg) {
        ArrayList<AppInfo> list = new ArrayList<AppInfo>();
        // Get list of packages installed on device
        List<PackageInfo> packs = activity.getPackageManager().getInstalledPackages(0);
        if (packs != null) {
            for (int i = packs.size() - 1; i >= 0; i--) {
                PackageInfo p = packs.get(i);
                boolean isSystem = ((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
                if (isSystem == sysPkg) {

                    final AppInfo a = AppActions.createAppInfo(activity.getPackageManager(), p);
                    try {
                        Method method = activity.getPackageManager().getClass()
                                .getMethod("getPackageSizeInfo", String.class,
                                        IPackageStatsObserver.class);
                        method.invoke(activity.getPackageManager(), a.getPackageName(),
                                new IPackageStatsObserver.Stub() {

                                    @Override
                                    public final void onGetStatsCompleted(PackageStats stats,
                                                                          boolean succeeded) throws RemoteException {
                                        if (succeeded) {
                                            long size = 0;
                                            try {
                                                if (stats != null) {
                                                    size = stats.codeSize + stats.dataSize
                                                            + stats.cacheSize;
                                                }
                                                a.setAppSize(size);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });
                    } catch (Exception e) {
                        // If the reflective size call fails, the item is still added, just without
                        // a measured size.
                        e.printStackTrace();
                    }

                    // Add item
                    list.add(a);
                }
            }
        }
        return list;
    }

    /**
     * Asks the adapter to redraw the current items. Does nothing without an adapter.
     */
    public void refreshList() {
        if (adapter != null)
            adapter.notifyChanged();
    }

    public final void backupApp(final AppInfo appInfo) {
        // Backups go to external storage, so the method warns and stops when it is not mounted.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(activity, R.string.toast_warning_sdcard, Toast.LENGTH_SHORT).show();
            return;
        }

        // Backups are keyed by app name, not package name. An existing file with that name leads
        // to a replace prompt, and otherwise a save prompt. Both prompts start the same BackupTask
        // on OK.
        if (ApkStorage.hasApkBackup(appInfo.getAppName())) {
            new AlertDialog.Builder(this.activity).setIcon(appInfo.getIcon())
                    .setTitle(R.string.dialog_title_replace)
                    .setMessage(R.string.dialog_message_replace)
                    .setNegativeButton(R.string.dialog_button_cancel, null)
                    .setPositiveButton(R.string.dialog_button_ok,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String destPath = ApkStorage.getApkBackupPath(appInfo.getAppName());
                                    // The task gets the APK source path first and the destination
                                    // second, the order copyApk reads them in.
                                    AsyncTaskCompat.executeParallel(
                                            new BackupTask(destPath, appInfo.getIcon(),
                                                    notificationCounter++),
                                            new String[]{appInfo.getSourcePath(), destPath});
                                }

                            }).show();
        } else {
            new AlertDialog.Builder(this.activity).setIcon(appInfo.getIcon()).setTitle(appInfo.getAppName())
                    .setMessage(R.string.dialog_message_save)
                    .setNegativeButton(R.string.dialog_button_cancel, null)
                    .setPositiveButton(R.string.dialog_button_ok,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String destPath = ApkStorage.getApkBackupPath(appInfo.getAppName());
                                    AsyncTaskCompat.executeParallel(
                                            new BackupTask(destPath, appInfo.getIcon(),
                                                    notificationCounter++),
                                            new String[]{appInfo.getSourcePath(), destPath});
                                }

                            }).show();
        }
    }

    protected final void hideKeyboard(EditText editText) {
        InputMethodManager inputMgr = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMgr != null) {
            inputMgr.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * Copies an application's APK file and shows the progress in a notification.
     */
    final class BackupTask extends AsyncTask<String, Long, Long> {

        private NotificationCompat.Builder builder;
        private final NotificationManager manager;
        private int notificationId;
        private File sourceFile;
        private File destFile;

        /**
         * Builds the notification up front, titled with the destination path, and uses the app
         * icon's bitmap as the large icon.
         */
        public BackupTask(String destPath, Drawable iconDrawable, int notificationId) {
            this.notificationId = notificationId;
            manager = (NotificationManager) activity
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            builder = new NotificationCompat.Builder(activity).setContentTitle(destPath)
                    .setContentText(activity.getString(R.string.text_backup_in_progress));

            Bitmap largeIcon = ((BitmapDrawable) iconDrawable).getBitmap();
            if (largeIcon != null) {
                builder.setLargeIcon(largeIcon);
            }
            builder.setSmallIcon(R.drawable.ic_launcher);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows an empty determinate bar (0 of 100) before any bytes are copied.
            builder.setProgress(100, 0, false);
            manager.notify(notificationId, builder.build());
        }

        @Override
        protected Long doInBackground(String... params) {
            return copyApk(params);
        }

        @Override
        protected void onPostExecute(Long result) {
            super.onPostExecute(result);
            // Only the value 100 counts as success. Any smaller progress means the copy failed or
            // was cut short, so the partial file is deleted.
            if (result == 100) {
                onBackupFinished(true);
                Toast.makeText(activity,
                        String.format(activity.getString(R.string.toast_success),
                                " \"" + destFile.getPath() + "\""), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(activity, R.string.toast_cancel, Toast.LENGTH_LONG).show();
                deleteDestFile();
                onBackupFinished(false);
            }
        }

        /**
         * Returns progress as a percentage of the source length, so 100 means every byte was
         * written. If the source is missing, length() is 0 and opening the stream throws, so 0 is
         * returned and no file is kept.
         */
        private Long copyApk(String... params) {
            long total = 0;
            BufferedInputStream in = null;
            BufferedOutputStream out = null;

            long progress = 0;
            this.sourceFile = new File(params[0]);
            this.destFile = new File(params[1]);
            try {
                long size = sourceFile.length();
                in = new BufferedInputStream(new FileInputStream(sourceFile));
                out = new BufferedOutputStream(new FileOutputStream(destFile));
                int count = -1;
                // Allocate buffer
                byte[] data = new byte[256 * 1024];

                // The notification is updated after each 256 KB chunk. For a 1,000,000-byte APK,
                // the first chunk of 262,144 bytes gives 26, and the last gives 100.
                while ((count = in.read(data)) != -1) {
                    total += count;
                    out.write(data, 0, count);
                    // Simple update UI
                    progress = (total * 100) / size;
                    builder.setProgress(100, (int) progress, false);
                    manager.notify(notificationId, builder.build());
                }
                // If the byte count differs from the length read before copying, for example
                // because the file changed, the copy is discarded and its notification removed.
                out.flush();
                // Update status if necessary and return progress
                if (total != size) {
                    // Copy is incomplete
                    deleteDestFile();
                    manager.cancel(notificationId);
                    return progress;
                } else {
                    // Copy is complete
                    progress = 100;
                    String text = activity.getString(R.string.text_backup_completed);
                    builder.setContentText(text);
                    // A maximum of 0 removes the progress bar, so the notification shows only the
                    // completed text.
                    builder.setProgress(0, 0, false);
                    manager.notify(notificationId, builder.build());
                }
            } catch (Exception e) {
                // Remove destination file if exist
                deleteDestFile();
                manager.cancel(notificationId);
                // Returns the progress reached before the failure. The finally block still closes
                // both streams.
                return progress;
            } finally {
                closeInput(in);
                closeOutput(out);
            }
            return progress;
        }

        /**
         * Close errors are ignored, because the result has already been decided by this point.
         */
        private void closeInput(BufferedInputStream in) {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }

        private void closeOutput(BufferedOutputStream out) {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {
                }
            }
        }

        /**
         * Does nothing if the destination was never created. A failed delete is ignored.
         */
        private void deleteDestFile() {
            try {
                if (destFile != null && destFile.exists()) {
                    destFile.delete();
                }
            } catch (Exception e) {
            }
        }
    }
}
