/*
 * Decides, from values kept in SharedPreferences, whether the device clock is still inside an
 * allowed window, and raises an UpdateException when the clock reads earlier than a recorded time.
 */
package pl.fenbenex.mediasync.utils;

import android.content.SharedPreferences;

import org.joda.time.DateTime;

import pl.fenbenex.mediasync.exceptions.UpdateException;
import pl.fenbenex.mediasync.exceptions.UpdateExceptionCode;

public class DateSecurityValidator {

    private final SharedPreferences sharedPreferences;

    public DateSecurityValidator(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    public boolean checkValidity() throws UpdateException {
        boolean valid = true;
        // Validation is on unless the flag was stored as false, so a fresh install is checked.
        boolean validationRequired = sharedPreferences.getBoolean("date_validation", true);

        if(validationRequired) {
            // Missing timestamps default to 0 epoch millis, so with no validity_date stored any
            // present time is past it and the result is false, while a missing last_date never
            // triggers the backwards check.
            DateTime validityDate = new DateTime(sharedPreferences.getLong("validity_date", 0));
            DateTime lastDate = new DateTime(sharedPreferences.getLong("last_date", 0));
            DateTime now = DateTime.now();

            // The backwards check runs first, so a clock set earlier than last_date throws even
            // when it would otherwise still be valid.
            if(now.isBefore(lastDate)) {
                throw new UpdateException("Time goes backward!", UpdateExceptionCode.TIME_BACKWARDS);
            }

            valid = now.isBefore(validityDate);
        }

        return valid;
    }
}
