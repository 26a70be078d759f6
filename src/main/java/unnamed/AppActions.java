/*
 * Gathers the static actions the screens run on one package: opening the store page or system
 * settings, launching, sharing, installing and uninstalling, plus look-ups that report on this app
 * or another package. Store and settings actions catch ActivityNotFoundException, so a device that
 * cannot handle the intent does nothing instead of crashing. The other launches (uninstall, share,
 * install) do not catch it. createAppInfo reads a PackageInfo into an AppInfo and turns its icon
 * into a bitmap-backed drawable. formatSize and formatDate produce the texts the detail screen
 * shows. Nothing here holds state between calls.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;

import java.io.File;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

/**
 * Static helpers for the actions the screens offer on a package: store pages, system screens,
 * sharing, installing and uninstalling, and the package look-ups and formats they show.
 */
public final class AppActions {

    /**
     * The market scheme is tried first so the store app opens. STORE_WEB_URL is the https form of
     * the same page, used when no store app is installed.
     */
    private static final String STORE_APP_URI = "market://details?id=";
    private static final String STORE_WEB_URL = "https://play.google.com/store/apps/details?id=";
    private static final String MORE_APPS_QUERY = "search?q=pub:Tormeto";

    /**
     * Opens the store page of a package in the store app, or in a browser when there is none.
     */
    public static void openStorePage(Context context, String pkg) {
        viewInStore(context, STORE_APP_URI + pkg, getStoreUrl(pkg));
    }

    public static String getStoreUrl(String pkg) {
        return STORE_WEB_URL + pkg;
    }

    public static void openMoreApps(Context context) {
        viewInStore(context, "market://" + MORE_APPS_QUERY,
                "https://play.google.com/store/" + MORE_APPS_QUERY);
    }

    /**
     * Tries storeUri first and falls back to webUrl only on ActivityNotFoundException. If neither
     * intent has a handler, the call returns without any sign of failure.
     */
    private static void viewInStore(Context context, String storeUri, String webUrl) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUri)));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
            } catch (ActivityNotFoundException ignored) {
            }
        }
    }

    /**
     * Opens the system's app-info screen of a package.
     */
    public static void openAppDetails(Context context, String pkg) {
        // The "package:" URI names whose info screen to show. A device without that settings
        // screen is ignored silently.
        try {
            context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + pkg)));
        } catch (ActivityNotFoundException ignored) {
        }
    }

    public static void openApp(Context context, String pkg) {
        // getLaunchIntentForPackage returns null for a package with no launcher entry. In that
        // case nothing starts.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
        if (intent != null) {
            context.startActivity(intent);
        }
    }

    /**
     * True when the package has an activity for MAIN / LAUNCHER.
     */
    public static boolean hasMainLauncher(Context context, String pkg) {
        // setPackage limits the query to activities of that one package, so matches from other
        // apps do not count.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(pkg);
        List<?> activities = context.getPackageManager().queryIntentActivities(intent, 0);
        return activities != null && !activities.isEmpty();
    }

    /**
     * Asks the system to uninstall the package; its removal broadcast then updates the cache.
     */
    public static void uninstallApp(Context context, String pkg) {
        context.startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + pkg)));
    }

    /**
     * Whether this app itself is installed as a system app.
     */
    public static boolean isSystemApp(Context context) {
        // Reads the flags of this app's own ApplicationInfo, not of any other package.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    public static void shareApp(Context context, String title, String text, String url) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        // Text and link are sent as one body, joined by a newline. The chooser shows the same
        // title as the subject.
        intent.putExtra(Intent.EXTRA_TEXT, text + "\n" + url);
        context.startActivity(Intent.createChooser(intent, title));
    }

    /**
     * Opens the system installer on an APK file.
     */
    public static void install(Context context, String apkPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The installer gets a file: URI for the path together with the APK MIME type.
        intent.setDataAndType(Uri.fromFile(new File(apkPath)),
                "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /**
     * This app's version name, like its default "1.0.0".
     */
    public static String getVersionLabel(Context context, String defaultLabel) {
        PackageInfo info = getOwnPackageInfo(context);
        // Falls back to defaultLabel both when the package look-up fails and when no versionName
        // is set.
        return info != null && info.versionName != null ? info.versionName : defaultLabel;
    }

    /**
     * This app's version name and code, like its default "1.0.0 (1)".
     */
    public static String getVersionName(Context context, String defaultName) {
        PackageInfo info = getOwnPackageInfo(context);
        // For versionName "2.0" and versionCode 5 this gives "2.0 (5)". A missing versionName
        // returns defaultName even if a code exists.
        return info != null && info.versionName != null
                ? info.versionName + " (" + info.versionCode + ")" : defaultName;
    }

    /**
     * Returns null instead of throwing, so both version getters can fall back to their default.
     */
    private static PackageInfo getOwnPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Base64 of the SHA-1 digest of the package's first signing certificate, or "" when the
     * package manager reports none.
     */
    public static String getAppSignature(Context context, String pkg) {
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(pkg, PackageManager.GET_SIGNATURES).signatures;
            if (signatures != null && signatures.length > 0) {
                // "SHA" is the standard Java name for SHA-1. Base64.DEFAULT wraps lines and ends
                // the string with a newline, so any comparison must include it.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signatures[0].toByteArray());
                return Base64.encodeToString(md.digest(), Base64.DEFAULT);
            }
        } catch (Exception ignored) {
        }
        // Reached when the package is unknown, has no signatures, or the digest fails. All of
        // these give the same empty result.
        return "";
    }

    /**
     * Whether the package manager reports the permission as granted to this app.
     */
    public static boolean hasPermission(Context context, String permission) {
        // Always checks this app's own package name, whatever package the caller is showing.
        return context.getPackageManager().checkPermission(permission, context.getPackageName())
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Fills an AppInfo from an installed package. The icon is kept as a BitmapDrawable, the only
     * kind the cache and the backup notification can store.
     */
    public static AppInfo createAppInfo(PackageManager pm, PackageInfo pi) {
        AppInfo info = new AppInfo();
        ApplicationInfo ai = pi.applicationInfo;
        info.setPackageName(pi.packageName);
        // loadLabel falls back to the package name when the app has no label, so the name is never
        // null.
        info.setAppName(ai.loadLabel(pm).toString());
        info.setVersionName(pi.versionName);
        info.setVersionCode(pi.versionCode);
        info.setIcon(toBitmapDrawable(ai.loadIcon(pm)));
        info.setFirstInstallTime(pi.firstInstallTime);
        info.setLastUpdateTime(pi.lastUpdateTime);
        info.setSourcePath(ai.sourceDir);
        try {
            // getInstallerPackageName throws IllegalArgumentException for a package that is not
            // installed. installedFrom is then left unset.
            info.setInstalledFrom(pm.getInstallerPackageName(pi.packageName));
        } catch (IllegalArgumentException ignored) {
        }
        return info;
    }

    private static Drawable toBitmapDrawable(Drawable icon) {
        // Null and bitmap drawables come back as the same object, unconverted.
        if (icon == null || icon instanceof BitmapDrawable) {
            return icon;
        }
        // Drawables without a fixed size report -1, and createBitmap rejects sizes under 1. For
        // example, a drawable with no intrinsic size becomes a 1x1 bitmap.
        int width = Math.max(icon.getIntrinsicWidth(), 1);
        int height = Math.max(icon.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Bounds must be set before draw, since a drawable paints only inside its bounds.
        icon.setBounds(0, 0, width, height);
        icon.draw(new Canvas(bitmap));
        return new BitmapDrawable(Resources.getSystem(), bitmap);
    }

    /**
     * Bytes in the largest unit that keeps a value of at least 1, e.g. 1536 gives "1.5 KB".
     */
    public static String formatSize(long size) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = size;
        int unit = 0;
        // Stops at TB, so larger values stay in TB. Example: 1234567 / 1024 = 1205.6, and / 1024
        // again = 1.18, which is below 1024, so the unit is MB.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // Keeps at most one decimal and drops a trailing zero: 1.18 shows as "1.2 MB", and 1024
        // shows as "1 KB". Grouping follows the default locale.
        return new DecimalFormat("#,##0.#").format(value) + " " + units[unit];
    }

    public static String formatDate(long time) {
        // Medium date with short time, in the default locale and time zone.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                .format(new Date(time));
    }
}
