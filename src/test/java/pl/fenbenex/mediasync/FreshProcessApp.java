package pl.fenbenex.mediasync;

import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.util.ReflectionHelpers;

/**
 * MediaSyncApp as in a fresh process, for every test (robolectric.properties). Robolectric keeps one
 * JVM for all tests and resets the framework's state, not the support library's: its
 * LocalBroadcastManager would still hold an earlier test's Application and the receivers that
 * test's app and screens registered.
 */
public class FreshProcessApp extends MediaSyncApp {
    @Override
    public void onCreate() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        super.onCreate();
    }
}
