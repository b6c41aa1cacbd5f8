/*
 * Adapts NetModule.provideMediaFileManager to a Dagger Factory. The constructor stores the module
 * and four providers, asserting each is non-null when assertions are enabled. Each get() asks
 * every provider for its value, passes the four values to the module method and sends the result
 * through Preconditions.checkNotNull, so a null MediaFileManager fails with the given message.
 */
package pl.fenbenex.mediasync.di.modules;

import android.content.Context;
import android.content.SharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import pl.fenbenex.mediasync.net.NetPostService;
import pl.fenbenex.mediasync.services.MediaFileManager;
import pl.fenbenex.mediasync.utils.AppInfo;

public final class NetModule_ProvideMediaFileManagerFactory implements Factory<MediaFileManager> {
  private final NetModule module;
  private final Provider<Context> contextProvider;
  private final Provider<AppInfo> appInfoProvider;
  private final Provider<SharedPreferences> sharedPreferencesProvider;
  private final Provider<NetPostService> netPostServiceProvider;

  /**
   * Provider parameters appear in the same order as the module method's arguments: Context,
   * AppInfo, SharedPreferences, NetPostService.
   */
  public NetModule_ProvideMediaFileManagerFactory(NetModule module,
      Provider<Context> contextProvider,
      Provider<AppInfo> appInfoProvider,
      Provider<SharedPreferences> sharedPreferencesProvider,
      Provider<NetPostService> netPostServiceProvider) {  
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert appInfoProvider != null;
    this.appInfoProvider = appInfoProvider;
    assert sharedPreferencesProvider != null;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
    assert netPostServiceProvider != null;
    this.netPostServiceProvider = netPostServiceProvider;
  }

  @Override
  public MediaFileManager get() {    
    // Arguments are fetched left to right; the NetPostService provider may in turn need Context,
    // SharedPreferences and AppInfo, so those bindings can be resolved twice in one call unless
    // they are scoped to one instance. Each get() also calls the module method again, since this
    // class keeps no result.
    return Preconditions.checkNotNull(module.provideMediaFileManager(contextProvider.get(), appInfoProvider.get(), sharedPreferencesProvider.get(), netPostServiceProvider.get()), "Cannot return null from a non-@Nullable @Provides method");  
  }

  public static Factory<MediaFileManager> create(NetModule module,
      Provider<Context> contextProvider,
      Provider<AppInfo> appInfoProvider,
      Provider<SharedPreferences> sharedPreferencesProvider,
      Provider<NetPostService> netPostServiceProvider) {  
    return new NetModule_ProvideMediaFileManagerFactory(module, contextProvider, appInfoProvider, sharedPreferencesProvider, netPostServiceProvider);
  }
}
