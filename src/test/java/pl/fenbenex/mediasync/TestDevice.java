package pl.fenbenex.mediasync;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.joda.time.DateTime;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import pl.fenbenex.mediasync.utils.MyCipher;
import standin.StandInServer;

/**
 * What tests share: the device's ANDROID_ID, the server stand-in on a copy of stubs/catalog with the
 * JVM proxy pointed at it, and the account a user types into Settings.
 */
public final class TestDevice {
    public static final String LOGIN = "shop";
    public static final String PASSWORD = "music";
    public static final String PIN = "1234";
    public static final String DEVICE_ID = "DEMO-0001";

    private TestDevice() {
    }

    /** The app with an ANDROID_ID set, as a device always has one (MyCipher salts with it). */
    public static Context app() {
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        return context;
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** Starts the stand-in on a copy of stubs/catalog in dir, so a test may change its files. */
    public static StandInServer startServer(Path dir) throws IOException {
        Path source = Paths.get("stubs/catalog");
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = dir.resolve(source.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        StandInServer server = StandInServer.start(dir);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.port()));
        return server;
    }

    public static void stopServer(StandInServer server) {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    /** What a user types into Settings: login, password (stored encrypted) and PIN. */
    public static void storeAccount(String login, String password, String pin) {
        prefs().edit()
                .putString("menu_user", login)
                .putString("menu_pass", new MyCipher(app()).encrypt(password))
                .putString("menu_pin", pin)
                .commit();
    }

    /** The validity date that the expiry check reads; tests of playback start behind it. */
    public static void validUntil(DateTime date) {
        prefs().edit().putLong("validity_date", date.getMillis()).commit();
    }

    /** A tap on the row of a preference in its screen's list. */
    public static void clickRow(PreferenceFragment fragment, String key) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter rows = fragment.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == fragment.findPreference(key)) {
                list.performItemClick(null, i, rows.getItemId(i));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a text preference's row, types text into its dialog and presses OK. */
    public static void type(PreferenceFragment fragment, String key, String text) {
        clickRow(fragment, key);
        ((EditTextPreference) fragment.findPreference(key)).getEditText().setText(text);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
