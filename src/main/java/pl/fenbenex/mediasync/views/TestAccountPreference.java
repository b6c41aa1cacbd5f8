/*
 * A settings row that, when tapped, starts UpdateService with the DONT_DOWNLOAD request and shows
 * a blocking progress dialog held in a static field of SettingsActivity.
 */
package pl.fenbenex.mediasync.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;

import pl.fenbenex.mediasync.R;
import pl.fenbenex.mediasync.activities.SettingsActivity;
import pl.fenbenex.mediasync.services.UpdateService;

public class TestAccountPreference extends Preference {
    public TestAccountPreference(Context context) {
        super(context);
    }

    public TestAccountPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TestAccountPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onClick() {
        super.onClick();
        // The static dialog also acts as a busy flag: while it is non-null, taps do nothing, so
        // only one request starts at a time. Nothing here resets it, so taps stay ignored until
        // the field is set back to null.
        if (SettingsActivity.mProgressDialog == null) {
            Intent intent = new Intent(getContext(), UpdateService.class);
            intent.putExtra(UpdateService.SETTINGS_REQUEST, UpdateService.DONT_DOWNLOAD);
            getContext().startService(intent);
            SettingsActivity.mProgressDialog = new ProgressDialog(getContext());
            SettingsActivity.mProgressDialog.setMessage(
                    getContext().getString(R.string.settings_progress_title));
            // The dialog is not cancelable, so back or an outside tap cannot dismiss it and the
            // field stays set.
            SettingsActivity.mProgressDialog.setCancelable(false);
            SettingsActivity.mProgressDialog.show();
        }
    }
}
