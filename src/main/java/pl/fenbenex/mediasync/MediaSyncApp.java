package pl.fenbenex.mediasync;

import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.FileAppender;

import com.orm.SugarApp;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.fenbenex.mediasync.background.PlayingStoppedReceiver;
import pl.fenbenex.mediasync.date.DeviceTimeZone;
import pl.fenbenex.mediasync.di.components.DaggerNetComponent;
import pl.fenbenex.mediasync.di.components.NetComponent;
import pl.fenbenex.mediasync.di.modules.AppModule;
import pl.fenbenex.mediasync.net.NetPostService;
import pl.fenbenex.mediasync.services.MediaPlayerService;
import pl.fenbenex.mediasync.services.MediaPlayerServiceReceiver;

/**
 * Holds the one Dagger component of the app. Sugar ORM opens its database in SugarApp.onCreate.
 */
public class MediaSyncApp extends SugarApp {

    @Inject
    NetPostService netPostService;

    @Inject
    DeviceTimeZone deviceTimeZone;

    private NetComponent netComponent;

    @Override
    public void onCreate() {
        super.onCreate();
        logToFiles(new File(getFilesDir(), "logs"));

        netComponent = DaggerNetComponent.builder().appModule(new AppModule(this)).build();
        netComponent.inject(this);
        deviceTimeZone.loadDeviceTimeZone();

        // The player's messages live as long as the player can run: a toast, and a retry after
        // "no files".
        IntentFilter filter = new IntentFilter(MediaPlayerService.MEDIA_PLAYER_SERVICE_MESSAGE);
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.registerReceiver(new MediaPlayerServiceReceiver(), filter);
        broadcastManager.registerReceiver(new PlayingStoppedReceiver(), filter);
    }

    public NetComponent getNetComponent() {
        return netComponent;
    }

    public static String getDeviceInfo() {
        return "Manufacturer: " + Build.MANUFACTURER
                + ", Model: " + Build.MODEL
                + ", Android: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }

    public static String getStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * Adds a file appender to the root logger, so "send logs" finds the log lines in logDir.
     */
    private static void logToFiles(File logDir) {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();

        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(context);
        encoder.setPattern("%d{yyyy-MM-dd HH:mm:ss.SSS} %-5level %logger{0} - %msg%n");
        encoder.start();

        FileAppender<ILoggingEvent> appender = new FileAppender<>();
        appender.setName("file");
        appender.setContext(context);
        appender.setFile(new File(logDir, "mediasync.log").getAbsolutePath());
        appender.setEncoder(encoder);
        appender.start();

        // The logger context outlives an Application object (tests make one per test): one file
        // appender, writing under the current files dir.
        ch.qos.logback.classic.Logger root = context.getLogger(Logger.ROOT_LOGGER_NAME);
        Appender<ILoggingEvent> previous = root.getAppender("file");
        if (previous != null) {
            root.detachAppender(previous);
            previous.stop();
        }
        root.addAppender(appender);
    }
}
