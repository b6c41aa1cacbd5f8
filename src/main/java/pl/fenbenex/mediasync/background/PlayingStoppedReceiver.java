/*
 * Reacts to media player messages. When a message equals the "no files" string resource, it
 * schedules an exact alarm back to this receiver three minutes later. On that alarm it starts
 * MediaPlayerService in foreground mode under a wake lock. Other messages are only logged.
 */
package pl.fenbenex.mediasync.background;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.WakefulBroadcastReceiver;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.fenbenex.mediasync.R;
import pl.fenbenex.mediasync.services.MediaPlayerService;

public class PlayingStoppedReceiver extends WakefulBroadcastReceiver {
    private final static String INTENT_RESUME = "pl.fenbenex.mediasync.RESUME_PLAY";

    private Logger log = LoggerFactory.getLogger(PlayingStoppedReceiver.class);

    private PendingIntent resumeIntent;

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent.getAction().equals("pl.fenbenex.mediasync.MEDIA_PLAYER_SERVICE_MESSAGE"))
        {
            onMediaPlayerServiceMessage(context, intent);
        }
        else if(intent.getAction().equals(INTENT_RESUME))
            onResume(context);
    }

    private void onMediaPlayerServiceMessage(Context context, Intent intent)
    {
        log.info("onMediaPlayerServiceMessage");
        String message = intent.getStringExtra("pl.fenbenex.mediasync.MESSAGE");
        // Matches only the exact text of that string resource. A null or different message
        // schedules nothing.
        if(message!=null && message.equals(context.getString(R.string.media_service_no_files))) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent resumeIntent = new Intent(context, PlayingStoppedReceiver.class);
            resumeIntent.setAction(INTENT_RESUME);

            if (this.resumeIntent != null)
                this.resumeIntent.cancel();

            // The fixed action and request code 0 let FLAG_CANCEL_CURRENT replace a pending resume
            // alarm even from a new receiver instance, so repeated messages leave one alarm.
            this.resumeIntent = PendingIntent.getBroadcast(context, 0, resumeIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            // Wall-clock now plus three minutes. For example, 12:00:00 gives 12:03:00.
            DateTime target = DateTime.now().plusMinutes(3);

            log.info("scheduling resume on "+target);

            // On KitKat and later set() may be deferred, so setExact is used there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, target.getMillis(), this.resumeIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, target.getMillis(), this.resumeIntent);
            }
        }
    }

    private void onResume(Context context)
    {
        log.info("onResume");
        Intent playIntent = new Intent(context, MediaPlayerService.class);
        playIntent.setAction("pl.fenbenex.mediasync.STARTFOREGROUND");
        // Uses the same start action as the play branch of PeriodicTaskReceiver. The wake lock
        // lasts until completeWakefulIntent is called with this intent.
        startWakefulService(context, playIntent);
    }
}
