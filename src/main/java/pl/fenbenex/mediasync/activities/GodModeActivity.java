/*
 * Opens the god mode screen by placing GodModeFragment as the activity's whole content, after the
 * app's network component has injected the GodMode helper that this activity checks.
 */
package pl.fenbenex.mediasync.activities;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import javax.inject.Inject;

import pl.fenbenex.mediasync.MediaSyncApp;
import pl.fenbenex.mediasync.fragments.GodModeFragment;
import pl.fenbenex.mediasync.utils.GodMode;

public class GodModeActivity extends Activity {
    @Inject
    GodMode godMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((MediaSyncApp) getApplication()).getNetComponent().inject(this);

        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new GodModeFragment())
                .commit();

        // With no server URL available, the god_mode_enable_url switch in the default preferences
        // is forced off; commit writes it synchronously.
        if (godMode.getServerUrl() == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("god_mode_enable_url", false);
            editor.commit();
        }
    }
}
