package pl.fenbenex.mediasync.services;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.IntentServiceController;

import pl.fenbenex.mediasync.TestDevice;
import pl.fenbenex.mediasync.net.NetPostService;

/** For the update tests: runs a started UpdateService as its worker does, and watches its broadcasts. */
public final class Updates {
    private Updates() {
    }

    /** The host creates the started service; its worker handles the intent; the main looper delivers. */
    public static void run(Intent intent) {
        IntentServiceController<UpdateService> service = Robolectric.buildIntentService(UpdateService.class, intent).create();
        service.get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        service.destroy();
    }

    public static void run() {
        run(new Intent(TestDevice.app(), UpdateService.class));
    }

    /** The app's NetPostService, as Dagger hands it to UpdateService. */
    public static NetPostService netPostService() {
        return Robolectric.buildIntentService(UpdateService.class).create().get().netPostService;
    }

    /** The texts ("" for none) of the local broadcasts with this action, from now on. */
    public static List<String> texts(String action) {
        List<String> texts = new ArrayList<>();
        LocalBroadcastManager.getInstance(TestDevice.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String text = intent.getStringExtra(UpdateService.UPDATE_TOKEN);
                texts.add(text == null ? "" : text);
            }
        }, new IntentFilter(action));
        return texts;
    }

    /** Points the proxy at a closed port (true) or back at the server on port (false). */
    public static void serverDown(boolean down, int port) throws IOException {
        if (down) {
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
        }
        System.setProperty("http.proxyPort", Integer.toString(port));
    }
}
