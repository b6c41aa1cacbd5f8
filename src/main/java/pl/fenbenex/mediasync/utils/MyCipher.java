/*
 * Turns strings into Base64 text using password-based encryption, and back again. The salt is the
 * device's ANDROID_ID, so text produced on one device is read back with that same salt. Both
 * methods rebuild the key and cipher on every call and share no state beyond the Context. Neither
 * method throws: any failure yields an empty string, so callers cannot tell a failure from an
 * empty value.
 */
package pl.fenbenex.mediasync.utils;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyCipher {
    private static String UTF8 = "utf-8";
    private static String MY_KEY = "YOUR_CIPHER_KEY";
    private final Context context;

    public MyCipher(Context context) {
        this.context = context;
    }

    public String encrypt(String toEncrypt) {

        String encryptedStr = "";
        try {
            // If ANDROID_ID comes back null, this call chain throws and the catch leaves the
            // result as "".
            byte[] salt = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID).getBytes(UTF8);
            // The salt and iteration count must match those in decrypt; changing either one makes
            // already stored values unreadable.
            int iterationCount = 20;

            byte[] plainBytes =
                    null;
            // A null input is encrypted as zero bytes, so encrypt(null) and encrypt("") produce
            // the same text.
            if (toEncrypt != null) {
                plainBytes = toEncrypt.getBytes(UTF8);
            } else {
                plainBytes = new byte[0];
            }

            SecretKeyFactory keyFactory = SecretKeyFactory
                    .getInstance("PBEWithMD5AndDES");
            SecretKey key = keyFactory.generateSecret(new PBEKeySpec(MY_KEY
                    .toCharArray()));
            Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
            pbeCipher.init(Cipher.ENCRYPT_MODE, key, new PBEParameterSpec(salt,
                    iterationCount));
            byte[] encryptedBytes = pbeCipher.doFinal(plainBytes);
            // NO_WRAP keeps the output on one line, and the DEFAULT decoding in decrypt accepts
            // it.
            encryptedStr = new String(Base64.encode(encryptedBytes,
                    Base64.NO_WRAP), UTF8);
        } catch (Exception e) {
            Logger log = LoggerFactory.getLogger(MyCipher.class);
            // "" is what every reader takes for nothing stored; the failure itself is logged.
            log.error("encryption error", e);
        }
        return encryptedStr;
    }

    public String decrypt(String encryptedStr) {
        String clearStr = "";
        try {

            byte[] salt = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID).getBytes(UTF8);
            int iterationCount = 20;

            byte[] encryptedBytes =
                    null;

            if (encryptedStr != null) {
                // getBytes() uses the platform charset here; Base64 text is plain ASCII, so every
                // common charset gives the same bytes.
                encryptedBytes = Base64.decode(encryptedStr
                        .getBytes(), Base64.DEFAULT);
            } else {
                encryptedBytes = new byte[0];
            }

        /* Prepare the parameter to the ciphers */
            PBEParameterSpec pbeParamSpec = new PBEParameterSpec(salt,
                    iterationCount);

        /* Create the key */
            SecretKeyFactory keyFac = SecretKeyFactory
                    .getInstance("PBEWithMD5AndDES");
            SecretKey key = keyFac.generateSecret(new PBEKeySpec(MY_KEY
                    .toCharArray()));

        /* Create the ciphers */
            Cipher cipher = Cipher
                    .getInstance("PBEWithMD5AndDES");

        /* Decryption process; reverse of encryption */
            cipher.init(Cipher.DECRYPT_MODE, key, pbeParamSpec);
            // A different salt or key, or damaged input, typically makes doFinal throw a padding
            // error, which the catch turns into "".
            byte[] plainTextBytes = cipher.doFinal(encryptedBytes);
            clearStr = new String(plainTextBytes, UTF8);
        } catch (Exception e) {
            Logger log = LoggerFactory.getLogger(MyCipher.class);
            // Only a debug message is logged, without the exception, so failed decrypts leave
            // little trace.
            log.debug("decryption error");
        }
        return clearStr;
    }
}
