/*
 * Schedules and handles alarm-driven jobs: a repeating update, plus one-shot play/stop and volume
 * events read from the database. Every alarm targets this receiver with its own action, and
 * onReceive dispatches on that action. An update alarm starts UpdateService under a wake lock.
 * AFTER_UPDATE reschedules the next play and volume events. A play alarm starts or stops
 * MediaPlayerService, and a volume alarm sets the music stream volume. Each of these two then
 * schedules its own next event, so the one-shot alarms chain. Each alarm uses request code 0 and a
 * fixed action, so scheduling a new play or volume alarm replaces the pending one of that kind.
 */
package pl.fenbenex.mediasync.background;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.fenbenex.mediasync.db.MediaDbAdapter;
import pl.fenbenex.mediasync.services.MediaPlayerService;
import pl.fenbenex.mediasync.services.UpdateService;

public class PeriodicTaskReceiver extends WakefulBroadcastReceiver
{
    /**
     * Public so other components can broadcast it to trigger rescheduling of the play and volume
     * alarms.
     */
    public final static String INTENT_AFTER_UPDATE = "pl.fenbenex.mediasync.AFTER_UPDATE";

    private final static String INTENT_UPDATE = "pl.fenbenex.mediasync.PERIODIC_UPDATE";
    private final static String INTENT_PLAY = "pl.fenbenex.mediasync.PERIODIC_PLAY";
    private final static String INTENT_VOLUME = "pl.fenbenex.mediasync.PERIODIC_VOLUME";
    private final static String EXTRA_PLAY = "playOrStop";
    private final static String EXTRA_VOLUME = "volume_level";

    private Logger log = LoggerFactory.getLogger(PeriodicTaskReceiver.class);
    /**
     * These hold only what this instance created. An instance the system creates for a broadcast
     * starts with them null.
     */
    private PendingIntent updateIntent;
    private PendingIntent playIntent;
    private PendingIntent volumeIntent;

    public PeriodicTaskReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        //If it is time to update
        if(intent.getAction().equals(INTENT_UPDATE)) {
            //We need to start service to handle update
            Intent i = new Intent(context, UpdateService.class);
            // startWakefulService holds a wake lock until completeWakefulIntent is called with
            // this intent.
            startWakefulService(context, i);
            log.debug("tick");
        }
        //Checking if we are coming from UpdateService
        else if(intent.getAction().equals(INTENT_AFTER_UPDATE))
        {
            //We need to plan actions
            setPeriodicPlay(context);
            setPeriodicVolume(context);
        }
        //If playing should be started or stopped
        else if(intent.getAction().equals(INTENT_PLAY)) {
            // A missing extra reads as false, which takes the stop branch.
            boolean play =  intent.getBooleanExtra(EXTRA_PLAY, false);
            log.debug(play ? "play" : "stop");

            //If we should play, send an intent to media player service
            //to initialize and start playing
            if(play)
            {
                Intent playIntent = new Intent(context, MediaPlayerService.class);
                playIntent.setAction("pl.fenbenex.mediasync.STARTFOREGROUND");
                startWakefulService(context, playIntent);
            }
            else
            {
                Intent stopIntent = new Intent(context, MediaPlayerService.class);
                stopIntent.setAction("pl.fenbenex.mediasync.STOPFOREGROUND");
                startWakefulService(context, stopIntent);
            }
            // Chains to the next play or stop event, so playback follows the database schedule
            // without another update.
            setPeriodicPlay(context);
        }
        else if(intent.getAction().equals(INTENT_VOLUME))
        {
            // The level is on a 0–10 scale, and a missing extra defaults to 5, meaning half
            // volume.
            int volume_level = intent.getIntExtra(EXTRA_VOLUME, 5);
            double volume_percent = volume_level / 10.0;
            AudioManager audioManager = (AudioManager ) context.getSystemService(Context.AUDIO_SERVICE);

            int deviceMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Scales to the device range and truncates. For example, level 7 with a maximum of 15
            // gives (int)(10.5) = 10.
            volume_level = (int)(deviceMaxVolume * volume_percent);

            // Flags 0 show no volume UI and play no sound.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume_level,0);
            log.debug("Volume changed to "+volume_level+"/"+deviceMaxVolume);
            setPeriodicVolume(context);
        }
    }

    /**
     * Putting an alarm in the queue, called by BackgroundService
     */
    public void setPeriodicUpdate(Context context){
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, PeriodicTaskReceiver.class);

        intent.setAction(INTENT_UPDATE);
        // FLAG_CANCEL_CURRENT with request code 0 replaces any earlier update PendingIntent that
        // has the same action.
        updateIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        //Dismissing a previous alarm and setting a new one which will
        //repeat every prefs.getInt("update_frequency", 5) minutes
        alarmManager.cancel(updateIntent);
        // Minutes become milliseconds, so the default 5 gives 300000 ms. The first trigger is the
        // current elapsed time, so an update runs immediately. ELAPSED_REALTIME_WAKEUP wakes the
        // device and ignores wall-clock changes.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), prefs.getInt("update_frequency", 5)*1000*60 , updateIntent);

    }

    /**
     * Schedules next playup event
     * @param context  context
     */
    public void setPeriodicPlay(Context context)
    {
        // Null means there is no upcoming event. In that case any pending play alarm is cancelled
        // instead.
        final PeriodicPlayEvent playEvent = MediaDbAdapter.nextPlayEvent();
        if(playEvent != null) {
            log.debug((playEvent.play ? "play" : "stop") + " at " + playEvent.date);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, PeriodicTaskReceiver.class);
            intent.putExtra(EXTRA_PLAY, playEvent.play);
            intent.setAction(INTENT_PLAY);

            if(playIntent != null)
                playIntent.cancel();

            // Extras are not part of PendingIntent identity, so cancelling the current one is what
            // makes the new play flag take effect.
            playIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            // From KitKat on, set() may be batched and delayed, so setExact keeps the event on
            // time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // RTC_WAKEUP takes wall-clock milliseconds, matching DateTime.getMillis().
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, playEvent.date.getMillis(), playIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, playEvent.date.getMillis(), playIntent);
            }
        }
        else
        {
            // This receiver may be a new instance, so the alarm is looked up by its action.
            playIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, PeriodicTaskReceiver.class).setAction(INTENT_PLAY), PendingIntent.FLAG_NO_CREATE);
            if(playIntent != null)
                playIntent.cancel();
        }
    }

    public void setPeriodicVolume(Context context)
    {
        // Mirrors setPeriodicPlay: a null event cancels the pending volume alarm, and otherwise
        // that alarm is replaced by the new event.
        final PeriodicVolumeEvent volumeEvent = MediaDbAdapter.nextVolumeEvent();
        if(volumeEvent != null) {
            log.debug("Change volume to " + volumeEvent.volume + " at " + volumeEvent.date);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, PeriodicTaskReceiver.class);
            intent.putExtra(EXTRA_VOLUME, volumeEvent.volume);
            intent.setAction(INTENT_VOLUME);

            if(volumeIntent != null)
                volumeIntent.cancel();

            volumeIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, volumeEvent.date.getMillis(), volumeIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, volumeEvent.date.getMillis(), volumeIntent);
            }
        }
        else
        {
            // This receiver may be a new instance, so the alarm is looked up by its action.
            volumeIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, PeriodicTaskReceiver.class).setAction(INTENT_VOLUME), PendingIntent.FLAG_NO_CREATE);
            if(volumeIntent != null)
                volumeIntent.cancel();
        }
    }


    /**
     * Holds when to change the volume and the level, which onReceive reads as tenths of the stream
     * maximum.
     */
    public static class PeriodicVolumeEvent
    {
        public PeriodicVolumeEvent(DateTime date, int volume)
        {
            this.date = date;
            this.volume = volume;
        }

        public DateTime date;
        public int volume;
    }

    /**
     * Holds when to act and whether to start playback (true) or stop it (false).
     */
    public static class PeriodicPlayEvent
    {
        public PeriodicPlayEvent(DateTime date, boolean play)
        {
            this.date = date;
            this.play = play;
        }

        public DateTime date;
        public boolean play;
    }
}
