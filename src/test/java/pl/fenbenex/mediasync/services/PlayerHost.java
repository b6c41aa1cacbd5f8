package pl.fenbenex.mediasync.services;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.LocalTime;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import pl.fenbenex.mediasync.TestDevice;
import pl.fenbenex.mediasync.db.MediaDbAdapter;
import pl.fenbenex.mediasync.db.models.HistorySQL;
import pl.fenbenex.mediasync.models.MediaLayer;
import pl.fenbenex.mediasync.models.Media;
import pl.fenbenex.mediasync.models.MessageLayer;
import pl.fenbenex.mediasync.models.Playlist;
import pl.fenbenex.mediasync.models.Schedule;

/**
 * The device's part for the player tests: creates MediaPlayerService for each start the app asks
 * for, lists it as running and bindable while it lives, destroys it after stopSelf, and runs the
 * main looper's clock. Also stores playable media: a file of N bytes plays N/16 ms.
 */
public final class PlayerHost {
    private final Application app = (Application) TestDevice.app();
    private final ComponentName name = new ComponentName(app, MediaPlayerService.class);
    private ServiceController<MediaPlayerService> player;

    /** Delivers the starts asked for so far; returns the running player or null. */
    public MediaPlayerService deliver() {
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (!name.equals(i.getComponent())) {
                continue;
            }
            if (player == null) {
                player = Robolectric.buildService(MediaPlayerService.class, i).create();
                shadowOf(app).setComponentNameAndServiceForBindService(name, player.get().onBind(i));
                running(true);
            }
            player.withIntent(i).startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
            collect();
        }
        return player == null ? null : player.get();
    }

    /** Starts the player as the screen's Play does, and lets it play a second. */
    public MediaPlayerService play() {
        MediaPlayerService.startMediaPlayer(app);
        return run(Duration.ofSeconds(1));
    }

    /** Delivers the starts asked for, lets time pass on the device, and delivers those it brought. */
    public MediaPlayerService run(Duration time) {
        deliver();
        shadowOf(Looper.getMainLooper()).idleFor(time);
        collect();
        return deliver();
    }

    private void collect() {
        if (player != null && shadowOf(player.get()).isStoppedBySelf()) {
            player.destroy();
            player = null;
            running(false);
        }
    }

    private void running(boolean on) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = name;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(on ? Collections.singletonList(info) : new ArrayList<>());
    }

    /** A track (or message) with its file on disk lasting the given seconds (none for 0). */
    public static Media track(int id, int seconds, boolean message) throws Exception {
        Media m = new Media();
        m.fileId = id;
        m.fileName = "f" + id + ".mp3";
        m.originalName = "Name " + id + ".mp3";
        m.title = "Title " + id;
        m.artist = "Artist " + id;
        m.genre = "Genre " + id;
        m.isMessage = message;
        if (seconds > 0) {
            try (RandomAccessFile f = new RandomAccessFile(TestDevice.app().getFilesDir() + "/" + m.fileName, "rw")) {
                f.setLength(seconds * 16000L);
            }
        }
        return m;
    }

    /** Stores the music, the messages and the chosen playlist "Shop" (id 1) of the given files. */
    public static void store(Media[] music, Media[] messages, int... playlist) {
        MediaDbAdapter.replaceMedia(music);
        MediaDbAdapter.replaceMessage(messages);
        playlist(false, playlist);
    }

    public static void playlist(boolean blockFiltration, int... fileIds) {
        Playlist p = new Playlist();
        p.id = 1;
        p.name = "Shop";
        p.blockFiltration = blockFiltration;
        p.fileIds = new ArrayList<>();
        for (int id : fileIds) {
            p.fileIds.add(id);
        }
        MediaDbAdapter.replaceDevicePlaylists(new Playlist[]{p});
        TestDevice.prefs().edit().putInt("playlist_id", 1).commit();
    }

    /** A message layer for the file that holds all day. */
    public static MessageLayer message(int fileId) {
        MessageLayer layer = new MessageLayer();
        layer.fileId = fileId;
        layer.startTime = LocalTime.MIDNIGHT;
        layer.endTime = new LocalTime(23, 59, 59, 999);
        return layer;
    }

    public static void schedule(List<MediaLayer> media, List<MessageLayer> messages) {
        Schedule s = new Schedule();
        s.mediaLayer = media;
        s.messageLayer = messages;
        MediaDbAdapter.replaceSchedule(s);
    }

    /** File ids in the order they started playing. */
    public static List<Integer> history() {
        List<Integer> ids = new ArrayList<>();
        for (HistorySQL h : HistorySQL.find(HistorySQL.class, null, null, null, "id", null)) {
            ids.add(h.fileId);
        }
        return ids;
    }

    /** The volume (0..1) the front layer's renderer was last given. */
    public static float volume(MediaPlayerService service) throws Exception {
        Object layers = field(field(service, "mFadingMediaPlayer"), "layers");
        Object front = ((ArrayDeque<?>) layers).getFirst();
        return (float) field(field(front, "audioRenderer"), "volume");
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
