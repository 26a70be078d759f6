/*
 * Holds the details of one installed app together with a selected flag used only by the UI.
 * AppDatabase fills it and reads it field by field, and the list adapters display, sort and select
 * it. Only getSizeOrCompute does more than get or set a field: when no size is stored it takes the
 * size of the file at sourcePath and keeps it.
 */
package unnamed;

import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.Serializable;

public final class AppInfo implements Serializable {

    private Drawable icon;
    private String packageName;
    private String appName;
    private String versionName;
    private int versionCode;
    private long appSize;
    private long firstInstallTime;
    private long lastUpdateTime;
    private String installedFrom;
    private boolean malware;
    private String sourcePath;
    /**
     * Checkbox state for the lists; it is never written to the database.
     */
    private boolean selected;

    public final boolean isSelected() {
        return selected;
    }

    public final void setSelected(boolean isSelected) {
        this.selected = isSelected;
    }

    public final Drawable getIcon() {
        return icon;
    }

    public final void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public final String getPackageName() {
        return packageName;
    }

    public final void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public final String getAppName() {
        return appName;
    }

    /**
     * Doubles each single quote so the name can sit inside a single-quoted SQL literal: "It's
     * Time" becomes "It''s Time". A null name stays null.
     */
    public final String getEscapedAppName() {
        return appName != null ? appName
                .replace("'", "''") : null;
    }

    public final void setAppName(String appName) {
        this.appName = appName;
    }

    public final String getVersionName() {
        return versionName;
    }

    public final void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public final int getVersionCode() {
        return versionCode;
    }

    public final void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public final long getAppSize() {
        return appSize;
    }

    // Falls back to the size of the file at the source path when no size is stored.
    public final long getSizeOrCompute() {
        // Zero or a negative value counts as missing. File.length() returns 0 for a file that does
        // not exist, so a bad path leaves appSize at 0 and the file is checked again on the next
        // call; a null sourcePath makes the File constructor throw NullPointerException.
        if (appSize <= 0) {
            appSize = new File(sourcePath).length();
        }
        return appSize;
    }

    public final void setAppSize(long appSize) {
        this.appSize = appSize;
    }

    public final long getFirstInstallTime() {
        return firstInstallTime;
    }

    public final void setFirstInstallTime(long firstInstallTime) {
        this.firstInstallTime = firstInstallTime;
    }

    public final long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public final void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public final String getInstalledFrom() {
        return installedFrom;
    }

    public final void setInstalledFrom(String installedFrom) {
        this.installedFrom = installedFrom;
    }

    public final boolean isMalware() {
        return malware;
    }

    public final void setMalware(boolean malware) {
        this.malware = malware;
    }

    public final String getSourcePath() {
        return sourcePath;
    }

    public final void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }
}
