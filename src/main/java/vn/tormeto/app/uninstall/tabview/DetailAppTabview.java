/*
 * Builds a detail page for one installed app: a header, install facts, a Play Store check and two
 * permission lists. queryPackages reads the app's requested permissions from PackageManager into
 * two fields. The field permissions holds one row per permission, and permissionGroups holds one
 * row per group label and danger class, both sorted from the most elevated protection level down.
 * showPackages then renders the header and facts, starts UrlStatusTask, and hands each list to
 * addPermissionRows, which builds the rows and empties the list. onBackupFinished updates the
 * backup line, counts the event in preferences and may show an interstitial ad.
 */
package vn.tormeto.app.uninstall.tabview;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.support.v4.os.AsyncTaskCompat;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import unnamed.AdHelper;
import unnamed.ApkStorage;
import unnamed.AppActions;
import unnamed.AppInfo;
import unnamed.PrefsHelper;

import vn.tormeto.app.uninstall.R;

public class DetailAppTabview extends AbstractTabView {
    /**
     * One row per requested permission. queryPackages fills it, addPermissionRows empties it once
     * the rows are built, and it is emptied again on detach.
     */
    private ArrayList<PermissionItem> permissions;
    /**
     * Loaded in the constructor so it can be ready by the time onBackupFinished tries to show it.
     */
    private InterstitialAd interstitialAd;
    /**
     * Group rows whose description is the ". "-joined labels of their member permissions. It is
     * filled and emptied the same way as permissions.
     */
    private ArrayList<PermissionItem> permissionGroups;
    /**
     * Kept as a field so onBackupFinished can rewrite the backup status after the page is built.
     * It is null until showPackages runs.
     */
    private TextView backupStatusView;
    private AppInfo appInfo;
    /**
     * Set by onBackupFinished and read through isAdShown. It is reset when the view leaves the
     * window.
     */
    private boolean adShown;

    public DetailAppTabview(final Activity activity, AppInfo appInfo) {
        super(activity);

        // Assigned before startLoading because queryPackages and showPackages both read it.
        this.appInfo = appInfo;

        startLoading();

        interstitialAd = new InterstitialAd(activity);
        AdHelper.loadInterstitial(activity, interstitialAd);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Both lists are null until queryPackages has run, so these checks cover a view detached
        // before loading.
        if (permissionGroups != null) {
            permissionGroups.clear();
        }
        if (permissions != null) {
            permissions.clear();
        }

        adShown = false;
    }

    /**
     * Shows nothing while loading; the page appears only when showPackages builds it.
     */
    @Override
    protected final void showLoading() {

    }

    @Override
    protected final ArrayList<AppInfo> queryPackages() {
        // With a null appInfo the lists are not created, and only the one-item result below is
        // returned.
        if (appInfo != null) {
            permissionGroups = new ArrayList<>();
            permissions = new ArrayList<>();
            PackageManager pm = activity.getPackageManager();
            try {
                // GET_PERMISSIONS fills requestedPermissions. A package that is no longer
                // installed throws NameNotFoundException, which is caught at the end and leaves
                // both lists empty.
                PackageInfo pi = pm.getPackageInfo(appInfo.getPackageName(),
                        PackageManager.GET_PERMISSIONS);

                // Labels of groups that already have a row, split by danger class. Each list gets
                // one entry per permissionGroups row, with null in the other list, so indexOf on
                // either one gives that row's position in permissionGroups.
                ArrayList<String> groupListNotGeneral = new ArrayList<String>();
                ArrayList<String> groupListGeneral = new ArrayList<String>();

                // Get permissions
                String[] perms = pi.requestedPermissions;
                if (perms != null) {
                    for (String perm : perms) {
                        PermissionInfo permissionInfo = null;
                        try {
                            // A permission the platform cannot resolve is still listed, with an
                            // unknown text and the dangerous level, so it sorts above normal ones.
                            // It never gets a group row. One without a description shows none.
                            permissionInfo = pm.getPermissionInfo(perm, PackageManager.GET_PERMISSIONS);
                            CharSequence description = permissionInfo.loadDescription(pm);
                            permissions.add(new PermissionItem(perm,
                                    description == null ? "" : description.toString(),
                                    permissionInfo.protectionLevel));
                        } catch (Exception e) {
                            permissions.add(new PermissionItem(perm, activity.getString(R.string.text_unknown_permission), PermissionInfo.PROTECTION_DANGEROUS));
                            permissionInfo = null;
                        }
                        if (permissionInfo == null) {
                            continue;
                        }
                        // Permissions without a group, or with a group the platform does not
                        // define, appear only in the individual list.
                        if (permissionInfo.group == null) {
                            continue;
                        }

                        PermissionGroupInfo groupInfo = null;
                        try {
                            groupInfo = pm
                                    .getPermissionGroupInfo(permissionInfo.group,
                                            PackageManager.GET_PERMISSIONS);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        if (groupInfo != null) {
                            String groupName = groupInfo.loadLabel(pm).toString();
                            String permName = permissionInfo.loadLabel(pm).toString();

                            // Any level above PROTECTION_NORMAL, flag bits included, counts as
                            // elevated, so a group with both normal and elevated members gets two
                            // rows with the same label. Example: dangerous permissions labelled A
                            // and B in group G give one row G described "A. B", and a normal
                            // permission C in G then starts a second row G described "C".
                            if (permissionInfo.protectionLevel > PermissionInfo.PROTECTION_NORMAL) {
                                int i = groupListNotGeneral.indexOf(groupName);

                                if (i == -1) {
                                    permissionGroups.add(new PermissionItem(groupName, permName, permissionInfo.protectionLevel));
                                    groupListNotGeneral.add(groupName);
                                    // Keeps both label lists index-aligned with permissionGroups.
                                    groupListGeneral.add(null);
                                } else {
                                    PermissionItem p = permissionGroups.get(i);
                                    // The first member supplies the start of the text, and each
                                    // later member is appended after ". ".
                                    p.description = p.description + ". " + permName;
                                }
                            } else {
                                int i = groupListGeneral.indexOf(groupName);

                                if (i == -1) {
                                    permissionGroups.add(new PermissionItem(groupName, permName, permissionInfo.protectionLevel));
                                    groupListGeneral.add(groupName);
                                    groupListNotGeneral.add(null);
                                } else {
                                    PermissionItem p = permissionGroups.get(i);
                                    p.description = p.description + ". " + permName;
                                }
                            }
                        }
                    }
                }

                // sort the permission group by danger level
                Collections.sort(permissionGroups, new Comparator<PermissionItem>() {
                    // Sorts by raw protectionLevel, highest first, with flag bits included.
                    // Collections.sort is stable, so equal levels keep their request order.
                    // Example: levels 0, 1, 2 sort as 2 (signature), 1 (dangerous), 0 (normal).
                    public int compare(PermissionItem p1, PermissionItem p2) {
                        return Integer.valueOf(p2.protectionLevel).compareTo(p1.protectionLevel);
                    }
                });

                // sort the permission by danger level
                Collections.sort(permissions, new Comparator<PermissionItem>() {
                    public int compare(PermissionItem p1, PermissionItem p2) {
                        return Integer.valueOf(p2.protectionLevel).compareTo(p1.protectionLevel);
                    }
                });

                // The label lists only serve the merge above and are dropped here.
                groupListGeneral.clear();
                groupListNotGeneral.clear();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // only show one item
        ArrayList<AppInfo> packages = new ArrayList<>();
        // The single null element makes the result count as one item. The real data stays in the
        // two fields for showPackages to read.
        packages.add(null);

        return packages;
    }

    @Override
    protected final void showPackages(final ArrayList<AppInfo> packageInfos) {
        super.showPackages(packageInfos);

        // Inflated without attaching, then added with addView once the header is filled in.
        View view = activity.getLayoutInflater().inflate(
                R.layout.layout_detail, this, false);

        // setup the header view
        ImageView thumbnailView = (ImageView) view.findViewById(R.id.imgThumbnail);
        TextView appNameView = (TextView) view.findViewById(R.id.textTitle);
        backupStatusView = (TextView) view.findViewById(R.id.textSubTitle);

        thumbnailView.setImageDrawable(appInfo.getIcon());
        appNameView.setText(appInfo.getAppName() + " " + appInfo.getVersionName());
        // Backup presence is looked up by app name. onBackupFinished later rewrites this same
        // view.
        backupStatusView.setText(ApkStorage.hasApkBackup(appInfo.getAppName())
                ? R.string.text_app_backuped : R.string.text_app_no_backup);

        setGravity(Gravity.TOP);

        addView(view);

        TextView totalSizeView = (TextView) view.findViewById(R.id.total_size);
        TextView firstInstalledView = (TextView) view.findViewById(R.id.first_installed);
        TextView lastInstalledView = (TextView) view.findViewById(R.id.last_installed);
        TextView pkgView = (TextView) view.findViewById(R.id.app_pkg);
        TextView mainLauncherView = (TextView) view.findViewById(R.id.app_main_launcher);
        TextView playstoreView = (TextView) view.findViewById(R.id.app_playstore);
        TextView installerView = (TextView) view.findViewById(R.id.app_installer);

        pkgView.setText(appInfo.getPackageName());
        // Shows the formatted size plus the exact count; 1234567 bytes ends with "(1,234,567
        // bytes)". getSizeOrCompute is called once for each part.
        totalSizeView.setText(AppActions.formatSize(appInfo.getSizeOrCompute())
                + " ("
                + new DecimalFormat("#,###").format(appInfo.getSizeOrCompute())
                + " bytes)");
        firstInstalledView.setText(AppActions.formatDate(appInfo.getFirstInstallTime()));
        lastInstalledView.setText(AppActions.formatDate(appInfo.getLastUpdateTime()));

        // check in play store
        AsyncTaskCompat.executeParallel(new UrlStatusTask(playstoreView));

        // App has main launcher?
        if (AppActions.hasMainLauncher(activity, appInfo.getPackageName())) {
            mainLauncherView.setText(R.string.text_main_launcher);
            mainLauncherView.setTextColor(Color.BLUE);
        } else {
            mainLauncherView.setTextColor(Color.RED);
            mainLauncherView.setText(R.string.text_no_main_launcher);
        }

        // Who installed this app?
        if (appInfo.getInstalledFrom() == null) {
            installerView.setText(R.string.text_unknown);
        } else if (appInfo.getInstalledFrom().contains("com.android.vending")) {
            installerView.setTextColor(Color.BLUE);
            installerView.setText(R.string.text_installer_android_vending);
        } else {
            installerView.setTextColor(Color.parseColor("#FF5722"));
            installerView.setText(R.string.text_installer_others);
        }

        // list permissions
        final LinearLayout frame0 = (LinearLayout) view.findViewById(R.id.frame_parent0);
        final LinearLayout frame1 = (LinearLayout) view.findViewById(R.id.frame_parent1);
        // Each call empties its list after building the rows, so the same data cannot be rendered
        // twice without a new query.
        addPermissionRows(view, frame0, permissionGroups);
        addPermissionRows(view, frame1, permissions);

        final Button btnDefault = (Button) view.findViewById(R.id.btnDefault);
        final Button btnDetail = (Button) view.findViewById(R.id.btnDetail);
        // The two buttons switch between the group view and the per-permission view. The disabled
        // button marks the view on screen.
        btnDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                frame0.setVisibility(VISIBLE);
                frame1.setVisibility(GONE);
                btnDefault.setEnabled(false);
                btnDetail.setEnabled(true);
            }
        });
        btnDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                frame0.setVisibility(GONE);
                frame1.setVisibility(VISIBLE);
                btnDefault.setEnabled(true);
                btnDetail.setEnabled(false);
            }
        });
    }

    @Override
    protected final void onBackupFinished(boolean success) {
        super.onBackupFinished(success);

        if (backupStatusView != null) {
            backupStatusView.setText(success ? R.string.text_app_backuped
                    : R.string.text_app_no_backup);
        }

        // The stored counter rises by one on every finished backup, whether it succeeded or not.
        int backupCount = PrefsHelper.getUninstallCount(activity);
        PrefsHelper.setUninstallCount(activity, ++backupCount);

        // Any int modulo 1 is 0, so this branch runs on every call. adShown becomes true even when
        // the ad was not loaded and nothing was shown.
        if (backupCount % 1 == 0) {
            // show interstitial ad
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                interstitialAd.show();
            }

            adShown = true;
        }
    }

    public final boolean isAdShown() {
        return adShown;
    }

    /**
     * Renders one sorted list into rootFrame, so the most elevated rows come first. When the list
     * holds more than one level, an expandable block is inserted before the first non-elevated
     * row, and that row and every later row go inside it. An empty list hides the switch buttons
     * and shows a placeholder row instead. Every path ends by clearing the list.
     */
    private void addPermissionRows(View parent, LinearLayout rootFrame, ArrayList<PermissionItem> permissions) {
        if (!permissions.isEmpty()) {
            // hasMore is true once two distinct levels are seen. Levels 1, 1, 0 stop at index 2
            // with hasMore true, while 1, 1, 1 leave it false and no block is made.
            boolean hasMore = false;
            int pl = -1;
            for (int i = 0; i < permissions.size(); i++) {
                if (i == 0 || pl == -1) {
                    pl = permissions.get(i).protectionLevel;
                } else {
                    PermissionItem pi = permissions.get(i);
                    if (pl != pi.protectionLevel) {
                        hasMore = true;
                        break;
                    }
                }
            }

            LinearLayout secondFrame = null;

            boolean showAllAdded = false;
            for (final PermissionItem permission : permissions) {
                // Example: sorted levels 2, 1, 0, 0 put two rows in rootFrame, then the block,
                // then both normal rows inside frame_second. If every row is elevated, no block is
                // added even when the levels differ.
                if (!permission.isElevated() && !showAllAdded && hasMore) {
                    View v = activity.getLayoutInflater().inflate(
                            R.layout.show_all, rootFrame, false);
                    secondFrame = (LinearLayout) v.findViewById(R.id.frame_second);
                    final LinearLayout frameSecond = (LinearLayout) v.findViewById(R.id.frame_second);
                    final ImageView icon = (ImageView) v.findViewById(R.id.icon);
                    final TextView textTitle = (TextView) v.findViewById(R.id.textTitle);
                    rootFrame.addView(v);
                    LinearLayout layoutShowAll = (LinearLayout) v.findViewById(R.id.showall);
                    layoutShowAll.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The tag holds the expanded state and starts null, so the first tap
                            // takes the else branch and expands. Later taps flip it between TRUE
                            // and FALSE.
                            Object tag = v.getTag();
                            if (tag != null
                                    && (!(tag instanceof Boolean) || (Boolean) tag)) {
                                icon.setImageResource(R.drawable.ic_chevron_down);
                                textTitle.setText(R.string.text_show_all);
                                v.setTag(Boolean.FALSE);
                                frameSecond.setVisibility(GONE);
                            } else {
                                icon.setImageResource(R.drawable.ic_chevron_up);
                                textTitle.setText(R.string.text_hide);
                                v.setTag(Boolean.TRUE);
                                frameSecond.setVisibility(VISIBLE);
                            }
                        }
                    });
                    showAllAdded = true;
                }

                // Once secondFrame exists, every later row is inflated for it and added to it.
                View child = activity.getLayoutInflater().inflate(R.layout.permission_item,
                        secondFrame == null ? rootFrame : secondFrame, false);

                ImageView icon = (ImageView) child.findViewById(R.id.icon);
                TextView textTitle = (TextView) child.findViewById(R.id.textTitle);
                TextView textSubTitle = (TextView) child.findViewById(R.id.textSubTitle);

                icon.setImageResource(permission.isElevated()
                        ? R.drawable.ic_permission_normal : R.drawable.ic_permission_system);
                textTitle.setText(permission.name);
                textSubTitle.setText(permission.description);

                if (secondFrame != null) {
                    secondFrame.addView(child);
                } else {
                    rootFrame.addView(child);
                }

                final String name = permission.name;
                final int protectionLevel = permission.protectionLevel;

                child.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap shows the row's name and its level decoded by
                        // protectionLevelToString.
                        new AlertDialog.Builder(activity)
                                .setTitle(name)
                                .setMessage(Html.fromHtml("<b>Protection level: "
                                        + protectionLevelToString(protectionLevel) + "</b>"))
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                    }
                });
            }
        } else {
            // frame_button is looked up on the whole page, so an empty list in either call hides
            // both switch buttons.
            parent.findViewById(R.id.frame_button).setVisibility(GONE);
            View v = activity.getLayoutInflater().inflate(
                    R.layout.non_permission_item, rootFrame, false);
            rootFrame.addView(v);
        }

        // Clears the caller's field list itself, so the data is held only until it is rendered.
        permissions.clear();
    }

    /**
     * Masks out the base level and names it, then appends one "|name" for each set flag. Signature
     * with the privileged flag gives "signature|privileged". An unrecognised base keeps "????"
     * ahead of any flags.
     */
    public static String protectionLevelToString(int level) {
        String protLevel = "????";
        switch (level & PermissionInfo.PROTECTION_MASK_BASE) {
            case PermissionInfo.PROTECTION_DANGEROUS:
                protLevel = "dangerous";
                break;
            case PermissionInfo.PROTECTION_NORMAL:
                protLevel = "normal";
                break;
            case PermissionInfo.PROTECTION_SIGNATURE:
                protLevel = "signature";
                break;
            case PermissionInfo.PROTECTION_SIGNATURE_OR_SYSTEM:
                protLevel = "signatureOrSystem";
                break;
        }
        if ((level & PermissionInfo.PROTECTION_FLAG_PRIVILEGED) != 0) {
            protLevel += "|privileged";
        }
        if ((level & PermissionInfo.PROTECTION_FLAG_DEVELOPMENT) != 0) {
            protLevel += "|development";
        }
        if ((level & PermissionInfo.PROTECTION_FLAG_APPOP) != 0) {
            protLevel += "|appop";
        }
        if ((level & PermissionInfo.PROTECTION_FLAG_PRE23) != 0) {
            protLevel += "|pre23";
        }
        if ((level & PermissionInfo.PROTECTION_FLAG_INSTALLER) != 0) {
            protLevel += "|installer";
        }
        if ((level & PermissionInfo.PROTECTION_FLAG_VERIFIER) != 0) {
            protLevel += "|verifier";
        }
        if ((level & PermissionInfo.PROTECTION_FLAG_PREINSTALLED) != 0) {
            protLevel += "|preinstalled";
        }
        return protLevel;
    }

    /**
     * Checks whether the app's store page answers and writes either its URL (blue, auto-linked) or
     * a status text into the given view. showPackages starts it with executeParallel, so it runs
     * on the thread pool rather than queued behind other AsyncTasks.
     */
    final class UrlStatusTask extends AsyncTask<Object, Object, String> {
        private final TextView statusView;
        /**
         * Stays 0 when no network is found, and onPostExecute then keeps the view's current color.
         */
        private int textColor;

        public UrlStatusTask(TextView statusView) {
            this.statusView = statusView;
        }

        @Override
        protected String doInBackground(Object... voids) {
            return fetchStatus();
        }

        private String fetchStatus() {
            ConnectivityManager connMgr = (ConnectivityManager)
                    activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean isConnected = false;
            if (connMgr != null) {
                // A device counts as connected when at least one network is both available and in
                // the CONNECTED state.
                NetworkInfo[] netInfo = connMgr.getAllNetworkInfo();
                if (netInfo != null) {
                    for (int i = 0; i < netInfo.length; i++) {
                        if (netInfo[i] != null && netInfo[i].isAvailable() && netInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                            isConnected = true;
                            break;
                        }
                    }
                }
            }

            String status;
            if (!isConnected) {
                status = activity.getString(R.string.text_no_internet);
            } else {
                try {
                    String urlText = AppActions.getStoreUrl(appInfo.getPackageName());
                    URL url = new URL(urlText);
                    // Opens the store URL with a 10 s connect timeout and a 5 s read timeout. Only
                    // HTTP 200 counts as listed, and any other code counts as not found.
                    HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                    urlc.setConnectTimeout(10000);
                    urlc.setReadTimeout(5000);
                    urlc.connect();
                    if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        status = AppActions.getStoreUrl(appInfo.getPackageName());
                        textColor = Color.BLUE;
                    } else {
                        status = activity.getString(R.string.text_not_found);
                        textColor = Color.RED;
                    }
                    urlc.disconnect();
                } catch (Exception e) {
                    // Any failure, including a timeout, ends as the unknown text in orange.
                    status = activity.getString(R.string.text_unknown);
                    textColor = Color.parseColor("#FF5722");
                }
            }

            return status;
        }

        @Override
        protected void onPostExecute(String status) {
            super.onPostExecute(status);
            if (statusView != null && status != null) {
                if (textColor != 0) {
                    statusView.setTextColor(textColor);
                }
                // Linkify.ALL makes the store URL tappable. The other status texts pass through
                // the same call.
                statusView.setAutoLinkMask(Linkify.ALL);
                statusView.setText(status);
            }
        }
    }

    /**
     * One row. name is the permission or group label, description is its text or the joined member
     * labels, and protectionLevel is the raw value with flag bits.
     */
    public final class PermissionItem {
        public String name;
        public String description;
        public int protectionLevel;

        public PermissionItem(String name, String description, int protectionLevel) {
            this.name = name;
            this.description = description;
            this.protectionLevel = protectionLevel;
        }

        /**
         * True for any value above PROTECTION_NORMAL, so a normal permission with a flag bit set
         * also counts as elevated.
         */
        public final boolean isElevated() {
            return protectionLevel > PermissionInfo.PROTECTION_NORMAL;
        }
    }
}
