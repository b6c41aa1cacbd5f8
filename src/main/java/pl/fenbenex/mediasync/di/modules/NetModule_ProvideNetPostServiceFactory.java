/*
 * Adapts NetModule.provideNetPostService to a Dagger Factory. The constructor stores the module
 * and three providers, asserting each is non-null when assertions are enabled. Each get() takes a
 * Context, SharedPreferences and AppInfo from those providers, builds the service through the
 * module and rejects a null result through Preconditions.checkNotNull.
 */
package pl.fenbenex.mediasync.di.modules;

import android.content.Context;
import android.content.SharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import pl.fenbenex.mediasync.net.NetPostService;
import pl.fenbenex.mediasync.utils.AppInfo;

public final class NetModule_ProvideNetPostServiceFactory implements Factory<NetPostService> {
  private final NetModule module;
  private final Provider<Context> contextProvider;
  private final Provider<SharedPreferences> sharedPreferencesProvider;
  private final Provider<AppInfo> appInfoProvider;

  public NetModule_ProvideNetPostServiceFactory(NetModule module,
      Provider<Context> contextProvider,
      Provider<SharedPreferences> sharedPreferencesProvider,
      Provider<AppInfo> appInfoProvider) {  
    assert module != null;
    this.module = module;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert sharedPreferencesProvider != null;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
    assert appInfoProvider != null;
    this.appInfoProvider = appInfoProvider;
  }

  @Override
  public NetPostService get() {    
    // Values are fetched in the module method's argument order, Context, SharedPreferences, then
    // AppInfo; resolving AppInfo may itself need AppVersionInfo and GodMode. This class keeps no
    // instance, so every call builds through the module again.
    return Preconditions.checkNotNull(module.provideNetPostService(contextProvider.get(), sharedPreferencesProvider.get(), appInfoProvider.get()), "Cannot return null from a non-@Nullable @Provides method");  
  }

  public static Factory<NetPostService> create(NetModule module,
      Provider<Context> contextProvider,
      Provider<SharedPreferences> sharedPreferencesProvider,
      Provider<AppInfo> appInfoProvider) {  
    return new NetModule_ProvideNetPostServiceFactory(module, contextProvider, sharedPreferencesProvider, appInfoProvider);
  }
}
