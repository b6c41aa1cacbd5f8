/*
 * Shows the MESSAGE text of a received broadcast as a short toast and ignores intents without that
 * extra.
 */
package pl.fenbenex.mediasync.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class MediaPlayerServiceReceiver extends BroadcastReceiver {
    public MediaPlayerServiceReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String message = intent.getStringExtra(MediaPlayerService.MESSAGE);
        if (message != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }
}
