/*
 * Injects dependencies from the application's component, starts BackgroundService and builds one
 * UpdateResponseReceiver. That receiver is registered with the local broadcast manager for
 * UPDATE_BROADCAST on each resume and unregistered on each pause. The options menu opens
 * SettingsActivity or the about dialog.
 */
package pl.fenbenex.mediasync.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;

import javax.inject.Inject;

import pl.fenbenex.mediasync.MediaSyncApp;
import pl.fenbenex.mediasync.R;
import pl.fenbenex.mediasync.background.BackgroundService;
import pl.fenbenex.mediasync.background.UpdateResponseReceiver;
import pl.fenbenex.mediasync.fragments.AboutDialogFragment;
import pl.fenbenex.mediasync.net.NetPostService;
import pl.fenbenex.mediasync.services.UpdateService;
import pl.fenbenex.mediasync.utils.AppInfo;

/**
 * Hosts the player screen (MainFragment) and starts the background updates.
 */
public class MainActivity extends Activity {

    @Inject
    AppInfo appInfo;

    @Inject
    NetPostService netPostService;

    private UpdateResponseReceiver mUpdateResponseReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((MediaSyncApp) getApplication()).getNetComponent().inject(this);
        setContentView(R.layout.activity_main);

        // This runs on each creation, including when the screen is recreated, so the service is
        // asked to start again each time.
        startService(new Intent(this, BackgroundService.class));
        // One receiver for the screen's life, so it can cancel the popups it showed before.
        mUpdateResponseReceiver = new UpdateResponseReceiver(this, appInfo, netPostService);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Popups after an update are shown only while this screen is in front.
        LocalBroadcastManager.getInstance(this).registerReceiver(mUpdateResponseReceiver,
                new IntentFilter(UpdateService.UPDATE_BROADCAST));
    }

    @Override
    protected void onPause() {
        // This unregister pairs with the register in onResume, so the single receiver object holds
        // at most one registration with the manager at any time.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mUpdateResponseReceiver);
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true marks the item as handled. Any other id goes to the framework's default
        // handling.
        switch (item.getItemId()) {
            case R.id.action_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.action_about:
                // The fragment manager records this dialog under the tag "about".
                new AboutDialogFragment().show(getFragmentManager(), "about");
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
