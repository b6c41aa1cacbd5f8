/*
 * A settings row that, when tapped, replaces the stored device id with the encrypted form of an
 * empty string, which EncryptedPreference then shows as blank.
 */
package pl.fenbenex.mediasync.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import pl.fenbenex.mediasync.utils.MyCipher;

public class ResetDeviceIdPreference extends Preference {
    public ResetDeviceIdPreference(Context context) {
        super(context);
    }

    public ResetDeviceIdPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResetDeviceIdPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onClick() {
        super.onClick();
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(
                getContext());
        SharedPreferences.Editor editor = sharedPreferences
                .edit();
        // Storing encrypt("") keeps an encrypted value under the key instead of removing it; if
        // encryption fails, encrypt returns "" and that is stored instead, which reads back the
        // same way.
        editor.putString("menu_device_id", new MyCipher(getContext()).encrypt(""));
        // commit writes synchronously, so the new value is saved before onClick returns.
        editor.commit();
    }
}
