/*
 * Loads the app's preference screen from one XML resource and finds its entries by key. Subclasses
 * call setupPreferences once their own onCreate has run.
 */
package unnamed;

import android.preference.Preference;

import com.github.machinarius.preferencefragment.PreferenceFragment;

import vn.tormeto.app.uninstall.R;

/**
 * Support-library fragment that shows the app's preferences from res/xml/preferences.xml.
 */
public abstract class BasePreferenceFragment extends PreferenceFragment {

    /**
     * Must run after super.onCreate, which creates the preference manager.
     */
    protected final void setupPreferences() {
        addPreferencesFromResource(R.xml.preferences);
    }

    /**
     * Returns null when no preference has the key.
     */
    protected final Preference findPreferenceByKey(String key) {
        return findPreference(key);
    }
}
