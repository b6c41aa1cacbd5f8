/*
 * Hosts the app settings screen and reacts to two events: any preference change, and a local
 * broadcast reporting the result of a settings update. Every preference change first clears the
 * saved token. A change to the PIN is then checked against a code generator seeded from the
 * decrypted device id, or from a stored generated code when that id is empty; a match clears the
 * PIN, turns god mode on and opens GodModeActivity. The public static progress dialog is dismissed
 * and cleared when the update broadcast arrives or when the fragment stops.
 */
package pl.fenbenex.mediasync.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v4.content.LocalBroadcastManager;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.fenbenex.mediasync.MediaSyncApp;
import pl.fenbenex.mediasync.R;
import pl.fenbenex.mediasync.utils.GodMode;
import pl.fenbenex.mediasync.utils.MyCipher;
import pl.fenbenex.mediasync.utils.SecretCodeGenerator;
import pl.fenbenex.mediasync.views.EncryptedPreference;

public class SettingsActivity extends Activity {
    /**
     * Static, so it outlives any one activity instance; each dismissal sets it back to null, so a
     * later dismiss is skipped.
     */
    public static ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();
    }

    public static class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
        private Logger log = LoggerFactory.getLogger(SettingsFragment.class);

        private SettingsUpdateResponseReceiver mUpdateResponseReceiver;
        private EncryptedPreference mDeviceIdPreference;

        @Inject
        GodMode godMode;
        @Inject
        MyCipher myCipher;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            ((MediaSyncApp) getActivity().getApplication()).getNetComponent().inject(this);

            addPreferencesFromResource(R.xml.preferences);

            // Kept so the update receiver can refresh this preference's summary after each
            // broadcast.
            mDeviceIdPreference = (EncryptedPreference) findPreference("menu_device_id");
        }

        @Override
        public void onResume() {
            super.onResume();

            // Set up a listener whenever a key changes
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

            // Registered on each resume and unregistered on each pause, so broadcasts sent while
            // the screen is paused are not delivered to it.
            IntentFilter mStatusIntentFilter = new IntentFilter(
                    "pl.fenbenex.mediasync.UPDATE_BROADCAST_SETTINGS");

            mUpdateResponseReceiver = new SettingsUpdateResponseReceiver();
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                    mUpdateResponseReceiver, mStatusIntentFilter);
        }

        @Override
        public void onPause() {
            // Unregister the preference listener and the broadcast receiver
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUpdateResponseReceiver);
            super.onPause();
        }

        @Override
        public void onStop() {
            super.onStop();
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            //Get prefs file editor
            SharedPreferences.Editor editor = prefs.edit();
            //Clear the saved token
            editor.putString("saved_token", "");
            // Runs for every key, so a change to any setting invalidates the stored token.
            editor.commit();

            if (key.equals("menu_pin")) {
                String pin = prefs.getString("menu_pin", "");
                String deviceId = myCipher.decrypt(prefs.getString("menu_device_id", ""));
                SecretCodeGenerator secretCodeGenerator;
                // A non-empty decrypted device id seeds the generator; otherwise the stored
                // generated_secret_code is used, defaulting to an empty string.
                if (deviceId.length() > 0) {
                    secretCodeGenerator = new SecretCodeGenerator(deviceId);
                } else {
                    String code = prefs.getString("generated_secret_code", "");
                    secretCodeGenerator = new SecretCodeGenerator(code);
                }

                if (secretCodeGenerator.verifyPin(pin)) {
                    // Clears the entered PIN from storage before god mode opens. This commit
                    // changes menu_pin again, so the listener fires a second time for that key
                    // with an empty PIN, which goes back through the verifyPin check.
                    editor.putString("menu_pin", "");
                    editor.commit();

                    log.info("Entering GodMode.");

                    godMode.turnOn();
                    Intent godModeActivity = new Intent(getActivity(), GodModeActivity.class);
                    startActivity(godModeActivity);
                }
            }
        }


        /**
         * Handles the settings update broadcast: it closes any open progress dialog, shows the
         * TOKEN extra in an info dialog with one dismiss button, then touches the device id
         * preference's summary.
         */
        private class SettingsUpdateResponseReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }

                // A null extra falls back to the generic connection message, so the dialog never
                // shows an empty message.
                String message = intent.getStringExtra("pl.fenbenex.mediasync.TOKEN");
                if (message == null) {
                    message = getString(R.string.conn_message);
                }

                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.settings_dialog_title))
                        .setMessage(message)
                        .setPositiveButton(R.string.about_dialog_ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.cancel();
                                    }
                                })
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .show();


                if (mDeviceIdPreference != null) {
                    mDeviceIdPreference.setSummary(mDeviceIdPreference.getSummary());
                }
            }
        }
    }
}
