/*
 * A settings row whose summary shows the stored device id in clear text, decrypting the value
 * under menu_device_id each time the summary is requested.
 */
package pl.fenbenex.mediasync.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import pl.fenbenex.mediasync.utils.MyCipher;

public class EncryptedPreference extends Preference {
    public EncryptedPreference(Context context) {
        super(context);
    }

    public EncryptedPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EncryptedPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public CharSequence getSummary() {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // An absent value reads as "", which Base64 decodes to no bytes; decrypting that either
        // yields "" or fails to "", so the summary is blank either way.
        String encyptedDeviceId = sharedPreferences.getString("menu_device_id", "");
        MyCipher myCipher = new MyCipher(getContext());
        return myCipher.decrypt(encyptedDeviceId);
    }
}
