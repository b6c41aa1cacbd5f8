/*
 * Shows the preferences from god_mode_preferences. While resumed, it listens for changes to the
 * two god mode keys and pushes the resulting server URL into the injected GodMode.
 */
package pl.fenbenex.mediasync.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import javax.inject.Inject;

import pl.fenbenex.mediasync.MediaSyncApp;
import pl.fenbenex.mediasync.R;
import pl.fenbenex.mediasync.utils.GodMode;

/**
 * God mode settings: while the switch is on, every request goes to the server URL typed here.
 */
public class GodModeFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String ENABLE_URL = "god_mode_enable_url";
    private static final String SERVER_URL = "god_mode_server_url";

    @Inject
    GodMode godMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((MediaSyncApp) getActivity().getApplication()).getNetComponent().inject(this);

        addPreferencesFromResource(R.xml.god_mode_preferences);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is active only between resume and pause. A change made while paused reaches
        // GodMode only when either key changes again.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // A change to either key re-reads both values. For example, turning the switch on with a
        // URL already typed sends that URL, while typing a URL with the switch off sends null.
        if (key.equals(ENABLE_URL) || key.equals(SERVER_URL)) {
            // null makes AppInfo fall back to the built-in server URL
            godMode.setServerUrl(prefs.getBoolean(ENABLE_URL, false) ? prefs.getString(SERVER_URL, null) : null);
        }
    }
}
