/*
 * Reads and writes flags and counters in the app's default SharedPreferences. Setters write with
 * commit, which completes before returning; its result is ignored. Getters return false or 0 when
 * a key is absent. Every method catches and drops exceptions, so a failed read returns the default
 * and a failed write is silent. Setter and getter pairs must use the same key strings, for example
 * "pref_first_app" and "pref_num_uninstall".
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class PrefsHelper {


    public static void hideAdsButton(Context context) {
        try {

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putBoolean("pref_hidden_ads_button", true);
            // Only ever stores true; this class has no method that clears the flag.
            editor.commit();

        } catch (Exception ignored) {}
    }



    public static boolean isFirstApp(Context context) {
        boolean save = false;
        try {
            save = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_first_app", false);
        } catch (Exception ignored) {

        }
        return save;
    }


    public static void setFirstApp(Context context, boolean value) {

        try {

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putBoolean("pref_first_app", value);
            editor.commit();

        } catch (Exception ignored) {}
    }



    /**
     * Returns 0 when no launch time has been stored; this class only reads the key.
     */
    public static long getFirstLaunch(Context context) {

        long value = 0;

        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            value = prefs.getLong("pref_first_launch", 0);
        } catch (Exception ignored) {}

        return value;
    }



    /**
     * Overwrites the stored count rather than adding to it, so the caller supplies the new total,
     * for example getUninstallCount(context) + 1.
     */
    public static void setUninstallCount(Context context, int value) {

        try {

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putInt("pref_num_uninstall", value);
            editor.commit();

        } catch (Exception ignored) {

        }
    }


    public static int getUninstallCount(Context context) {

        int num = 0;

        try {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            num = prefs.getInt("pref_num_uninstall", 0);

        } catch (Exception ignored) {

        }

        return num;
    }
}
