/*
 * Finds APK backups kept in an "UninstallPlus" directory at the root of external storage.
 * getApkBackupPath builds the file path from an app name after removing characters that are not
 * allowed in file names. hasApkBackup first checks that storage is mounted, creates the directory
 * if it is missing, and then tests whether that path exists. Building the path does not itself
 * check the mount state.
 */
package unnamed;

import android.os.Environment;

import java.io.File;

public final class ApkStorage {


    public static boolean hasApkBackup(String appName) {

        // only available when external storage is mounted
        final String state = Environment.getExternalStorageState();
        // When storage is not mounted, the method returns false without touching the file system.
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            // create the directory
            File dir = new File(Environment.getExternalStorageDirectory(), "UninstallPlus");
            if (!dir.exists()) {
                // The result of mkdir is ignored, and only this single directory level is created.
                dir.mkdir();
            }


            // check file exists
            String apkPath = getApkBackupPath(appName);
            File apk = new File(apkPath);

            return apk.exists();
        }

        return false;
    }


    public static String getApkBackupPath(String appName) {

        StringBuilder builder = new StringBuilder();

        builder.append(Environment.getExternalStorageDirectory().getPath());
        builder.append(File.separator);
        builder.append("UninstallPlus");
        builder.append(File.separator);

        // Each loop deletes the first match and searches again until none is left. For example,
        // "Foo: Bar?" becomes "Foo Bar", which gives ".../UninstallPlus/Foo Bar.apk". A null
        // appName throws NullPointerException here.
        StringBuffer filename = new StringBuffer(appName);
        int pos;

        // remove every occurrence of each invalid file name char:  \ / : * ? " < > |
        while ((pos = filename.indexOf("?")) >= 0) {
            filename = filename.deleteCharAt(pos);
        }

        while ((pos = filename.indexOf("|")) >= 0) {
            filename = filename.deleteCharAt(pos);
        }

        while ((pos = filename.indexOf("\\")) >= 0) {
            filename = filename.deleteCharAt(pos);
        }

        while ((pos = filename.indexOf("/")) >= 0) {
            filename = filename.deleteCharAt(pos);
        }

        while ((pos = filename.indexOf(":")) >= 0) {
            filename = filename.deleteCharAt(pos);
        }

        while ((pos = filename.indexOf("*")) >= 0) {
            filename = filename.deleteCharAt(pos);
        }

        while ((pos = filename.indexOf("\"")) >= 0) {
            filename = filename.deleteCharAt(pos);
        }

        while ((pos = filename.indexOf("<")) >= 0) {
            filename = filename.deleteCharAt(pos);
        }

        while ((pos = filename.indexOf(">")) >= 0) {
            filename = filename.deleteCharAt(pos);
        }


        // A name made only of removed characters leaves just ".apk".
        builder.append(filename.toString());
        builder.append(".apk");

        return builder.toString();
    }
}
