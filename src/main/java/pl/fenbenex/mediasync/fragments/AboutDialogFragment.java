/*
 * Builds the About dialog, which shows the app's version name plus an optional suffix, and turns
 * taps on its logo into a hidden feature. The fragment injects its collaborators in onCreateDialog
 * before anything reads them, and registers itself as the logo's click listener. A tap opens
 * GodModeActivity when GodMode reports it is on. Otherwise, while no decrypted device id is
 * stored, every seventh tap shows an eight-digit code that is generated once and then kept in
 * default shared preferences.
 */
package pl.fenbenex.mediasync.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.security.SecureRandom;
import java.util.Random;

import javax.inject.Inject;

import pl.fenbenex.mediasync.MediaSyncApp;
import pl.fenbenex.mediasync.R;
import pl.fenbenex.mediasync.activities.GodModeActivity;
import pl.fenbenex.mediasync.utils.AppInfo;
import pl.fenbenex.mediasync.utils.GodMode;
import pl.fenbenex.mediasync.utils.MyCipher;

public class AboutDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Preference key under which the generated code is persisted.
     */
    public final static String GENERATED_SECRET_CODE="generated_secret_code";

    private static final int LOGO_CLICK_TIMES = 7;
    /**
     * Counts logo taps for this fragment instance only; it resets to zero each time the code is
     * shown and is never saved.
     */
    private int logoClickedTimes = 0;
    /**
     * Both bounds are inclusive, so every generated code has exactly eight digits.
     */
    private static final int MIN_SECRET_CODE = 10_000_000;
    private static final int MAX_SECRET_CODE = 99_999_999;

    @Inject
    GodMode godMode;
    @Inject
    AppInfo appInfo;
    @Inject
    MyCipher myCipher;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ((MediaSyncApp)getActivity().getApplication()).getNetComponent().inject(this);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View rootView = inflater.inflate(R.layout.about_fragment, null);
        String versionName;
        try {
            versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Fallback shown if the package manager cannot find this app's own package.
            versionName = "1.00";
            e.printStackTrace();
        }
        TextView textView = (TextView) rootView.findViewById(R.id.about_content_text);
        String displayedVersion = getString(R.string.about_dialog_content,versionName);
        // A null suffix leaves the formatted version text unchanged.
        if (appInfo.getAppVersionNameSuffix() != null) {
            displayedVersion = displayedVersion + appInfo.getAppVersionNameSuffix();
        }
        textView.setText(displayedVersion);
        ImageView aboutLogo = (ImageView) rootView.findViewById(R.id.about_logo);
        aboutLogo.setOnClickListener(this);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(rootView)
                .setTitle(R.string.action_about)
                .setPositiveButton(getString(R.string.about_dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        return builder.create();
    }

    /**
     * Starts the hidden activity when god mode is on; otherwise, with no device id set,
     * shows a generated secret code after the logo has been clicked enough times.
     */
    @Override
    public void onClick(View v) {
        if (godMode.isTurnedOn()) {
            Intent intent = new Intent(getActivity(), GodModeActivity.class);
            startActivity(intent);
        }
        else {
            SharedPreferences sharedPreferences= PreferenceManager.getDefaultSharedPreferences(getActivity());
            String encrypted = sharedPreferences.getString("menu_device_id","");
            String deviceId = myCipher.decrypt(encrypted);
            // A null or empty decrypt result counts as no device id, and that is the only state in
            // which taps are counted.
            if (deviceId==null || deviceId.length()==0){
                logoClickedTimes++;
                if (logoClickedTimes >= LOGO_CLICK_TIMES) {
                    logoClickedTimes = 0;
                    // A code that is already stored is reused, so repeated reveals show the same
                    // value until the preference is cleared.
                    String secretCode = sharedPreferences.getString(GENERATED_SECRET_CODE, null);
                    if (secretCode == null) {
                        Random r = new SecureRandom();
                        // nextInt(90,000,000) yields 0 to 89,999,999; adding 10,000,000 gives
                        // 10,000,000 to 99,999,999.
                        int secret = r.nextInt(MAX_SECRET_CODE - MIN_SECRET_CODE + 1) + MIN_SECRET_CODE;
                        secretCode = Integer.toString(secret);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString(GENERATED_SECRET_CODE, secretCode);
                        // commit writes synchronously, so the code is stored before the toast
                        // appears.
                        editor.commit();
                    }
                    Toast.makeText(getActivity(), secretCode, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
}
