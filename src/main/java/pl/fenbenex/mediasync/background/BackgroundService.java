/*
 * Runs as a long-lived started service that holds a partial wake lock for its whole life and keeps
 * the periodic update alarm in step with the "update_frequency" preference. onCreate takes the
 * lock. onStartCommand schedules the repeating update through a PeriodicTaskReceiver instance and
 * registers a listener that reschedules it when that key changes. onDestroy unregisters the
 * listener and releases the lock.
 */
package pl.fenbenex.mediasync.background;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackgroundService extends Service {

    private Logger log = LoggerFactory.getLogger(BackgroundService.class);

    private SharedPreferences.OnSharedPreferenceChangeListener mListener;
    /**
     * This instance is used only to call setPeriodicUpdate. The system never delivers broadcasts
     * to it.
     */
    private PeriodicTaskReceiver mPeriodicTaskReceiver = new PeriodicTaskReceiver();
    private PowerManager.WakeLock mWakeLock;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service unbindable, so it runs only while started.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        //Putting an alarm in the queue, using the method of the class PeriodicTaskReceiver
        mPeriodicTaskReceiver.setPeriodicUpdate(this);

        //Setting container which will hold our preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        //If preferences change
        mListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                //If update frequency has been changed
                if (key.equals("update_frequency")) {
                    // Cancels the pending update alarm and creates a new one with the new
                    // interval, first firing at once.
                    mPeriodicTaskReceiver.setPeriodicUpdate(BackgroundService.this);
                }
            }
        };

        prefs.registerOnSharedPreferenceChangeListener(mListener);

        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen may be off. It is held from
        // here until onDestroy.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BackgroundServiceWakeLock");
        mWakeLock.acquire();
        log.debug("onCreate");
    }

    @Override
    public void onDestroy() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.unregisterOnSharedPreferenceChangeListener(mListener);
        // Pairs with the acquire in onCreate, so the lock is held exactly as long as the service
        // exists.
        mWakeLock.release();
        log.debug("onDestroy");
    }
}
