/*
 * Adapts NetModule.provideNetService to a Dagger Factory. The constructor stores the module and
 * four providers, asserting each is non-null when assertions are enabled. Each get() asks the
 * providers for a NetPostService, SharedPreferences, MyCipher and AppInfo, passes them to the
 * module method and sends the result through Preconditions.checkNotNull, so a null NetService
 * fails with the given message.
 */
package pl.fenbenex.mediasync.di.modules;

import android.content.SharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import pl.fenbenex.mediasync.net.NetPostService;
import pl.fenbenex.mediasync.net.NetService;
import pl.fenbenex.mediasync.utils.AppInfo;
import pl.fenbenex.mediasync.utils.MyCipher;

public final class NetModule_ProvideNetServiceFactory implements Factory<NetService> {
  private final NetModule module;
  private final Provider<NetPostService> netPostServiceProvider;
  private final Provider<SharedPreferences> sharedPreferencesProvider;
  private final Provider<MyCipher> myCipherProvider;
  private final Provider<AppInfo> appInfoProvider;

  /**
   * Provider parameters follow the module method's argument order: NetPostService,
   * SharedPreferences, MyCipher, AppInfo.
   */
  public NetModule_ProvideNetServiceFactory(NetModule module,
      Provider<NetPostService> netPostServiceProvider,
      Provider<SharedPreferences> sharedPreferencesProvider,
      Provider<MyCipher> myCipherProvider,
      Provider<AppInfo> appInfoProvider) {  
    assert module != null;
    this.module = module;
    assert netPostServiceProvider != null;
    this.netPostServiceProvider = netPostServiceProvider;
    assert sharedPreferencesProvider != null;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
    assert myCipherProvider != null;
    this.myCipherProvider = myCipherProvider;
    assert appInfoProvider != null;
    this.appInfoProvider = appInfoProvider;
  }

  @Override
  public NetService get() {    
    // The NetPostService provider is asked first, and building it may itself resolve
    // SharedPreferences and AppInfo, both of which are then requested again for NetService.
    // Whether NetService and MediaFileManager receive the same NetPostService depends on that
    // provider returning one instance.
    return Preconditions.checkNotNull(module.provideNetService(netPostServiceProvider.get(), sharedPreferencesProvider.get(), myCipherProvider.get(), appInfoProvider.get()), "Cannot return null from a non-@Nullable @Provides method");  
  }

  public static Factory<NetService> create(NetModule module,
      Provider<NetPostService> netPostServiceProvider,
      Provider<SharedPreferences> sharedPreferencesProvider,
      Provider<MyCipher> myCipherProvider,
      Provider<AppInfo> appInfoProvider) {  
    return new NetModule_ProvideNetServiceFactory(module, netPostServiceProvider, sharedPreferencesProvider, myCipherProvider, appInfoProvider);
  }
}
