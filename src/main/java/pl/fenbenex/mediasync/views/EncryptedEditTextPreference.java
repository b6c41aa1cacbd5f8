/*
 * Encrypts on write and decrypts on read with a new MyCipher each time. The stored value is
 * ciphertext while the dialog shows plain text.
 */
package pl.fenbenex.mediasync.views;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

import pl.fenbenex.mediasync.utils.MyCipher;

/**
 * Text preference stored through MyCipher, so NetService can decrypt what is typed (menu_pass).
 */
public class EncryptedEditTextPreference extends EditTextPreference {
    public EncryptedEditTextPreference(Context context) {
        super(context);
    }

    public EncryptedEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean persistString(String value) {
        return super.persistString(new MyCipher(getContext()).encrypt(value));
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        // When nothing is stored, the default value also goes through decrypt, so any default must
        // be something MyCipher.decrypt accepts.
        return new MyCipher(getContext()).decrypt(super.getPersistedString(defaultReturnValue));
    }
}
