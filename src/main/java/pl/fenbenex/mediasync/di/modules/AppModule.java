/*
 * Supplies application-wide objects to a Dagger graph, each marked @Singleton so one instance is
 * shared per component. The Application given to the constructor is the root: it is returned as
 * the Context, used to open the default SharedPreferences, queried for the package version and
 * passed to MyCipher. SharedPreferences then feeds DateSecurityValidator and DeviceTimeZone,
 * DeviceTimeZone feeds CommandLine, and AppVersionInfo together with GodMode feed AppInfo. Dagger
 * resolves each method's parameters from these same bindings before calling it.
 */
package pl.fenbenex.mediasync.di.modules;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import dagger.Provides;

import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.fenbenex.mediasync.AppVersionInfo;
import pl.fenbenex.mediasync.date.DeviceTimeZone;
import pl.fenbenex.mediasync.utils.AppInfo;
import pl.fenbenex.mediasync.utils.CommandLine;
import pl.fenbenex.mediasync.utils.DateSecurityValidator;
import pl.fenbenex.mediasync.utils.GodMode;
import pl.fenbenex.mediasync.utils.MyCipher;

@dagger.Module
public class AppModule {

    private Logger log = LoggerFactory.getLogger(AppModule.class);
    /**
     * Source of the Context and of every Android lookup in this module; it is kept for the
     * module's lifetime.
     */
    private Application application;

    public AppModule(Application application) {
        this.application = application;
    }

    @Provides
    @Singleton
    Context provideContext() {
        return application;
    }

    @Provides
    @Singleton
    SharedPreferences provideSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(application);
    }

    @Provides
    @Singleton
    AppVersionInfo provideAppVersionInfo() {
        return new AppVersionInfo();
    }

    @Provides
    @Singleton
    AppInfo provideAppInfo(AppVersionInfo appVersionInfo, GodMode godMode) {
        String appVersionName;

        try {
            PackageInfo pInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
            appVersionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            String msg = e.getMessage();
            log.debug("getUpdate version: " + (msg == null ? "no message" : msg));
            appVersionName = "1.00";
        }

        return new AppInfo(godMode, appVersionInfo, appVersionName);
    }

    @Provides
    @Singleton
    CommandLine provideCommandLine(DeviceTimeZone deviceTimeZone) {
        return new CommandLine(deviceTimeZone);
    }

    @Provides
    @Singleton
    GodMode provideGodMode() {
        return new GodMode();
    }

    @Provides
    @Singleton
    MyCipher provideMyCipher() {
        return new MyCipher(application);
    }

    @Provides
    @Singleton
    DateSecurityValidator provideDateSecurityValidator(SharedPreferences sharedPreferences) {
        return new DateSecurityValidator(sharedPreferences);
    }

    @Provides
    @Singleton
    DeviceTimeZone provideDeviceTimeZone(SharedPreferences sharedPreferences) {
        return new DeviceTimeZone(sharedPreferences);
    }

}
