/*
 * Supplies the networking and media objects to a Dagger graph as @Singleton bindings.
 * NetPostService is built from the Context, SharedPreferences and AppInfo that AppModule binds,
 * and that one NetPostService is then passed into both NetService and MediaFileManager, so within
 * a component the two share it. NetModule itself holds no fields and no state.
 */
package pl.fenbenex.mediasync.di.modules;

import android.content.Context;
import android.content.SharedPreferences;

import dagger.Provides;

import javax.inject.Singleton;

import pl.fenbenex.mediasync.net.NetPostService;
import pl.fenbenex.mediasync.net.NetService;
import pl.fenbenex.mediasync.services.MediaFileManager;
import pl.fenbenex.mediasync.utils.AppInfo;
import pl.fenbenex.mediasync.utils.MyCipher;

@dagger.Module
public class NetModule {

    @Provides
    @Singleton
    NetPostService provideNetPostService(Context context, SharedPreferences sharedPreferences, AppInfo appInfo) {
        return new NetPostService(context, sharedPreferences, appInfo);
    }

    @Provides
    @Singleton
    NetService provideNetService(NetPostService netPostService, SharedPreferences sharedPreferences, MyCipher myCipher, AppInfo appInfo) {
        return new NetService(netPostService, sharedPreferences, myCipher, appInfo);
    }

    @Provides
    @Singleton
    MediaFileManager provideMediaFileManager(Context context, AppInfo appInfo, SharedPreferences sharedPreferences, NetPostService netPostService) {
        return new MediaFileManager(context, appInfo, sharedPreferences, netPostService);
    }

}
