/*
 * Adapts AppModule.provideAppInfo to Dagger's Factory interface. Each get() first asks the two
 * stored providers for an AppVersionInfo and then a GodMode, passes both to the module method, and
 * sends the result through Preconditions.checkNotNull so a null AppInfo fails with the given
 * message. The constructor's null checks are asserts, so they run only when Java assertions are
 * enabled.
 */
package pl.fenbenex.mediasync.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import pl.fenbenex.mediasync.AppVersionInfo;
import pl.fenbenex.mediasync.utils.AppInfo;
import pl.fenbenex.mediasync.utils.GodMode;

public final class AppModule_ProvideAppInfoFactory implements Factory<AppInfo> {
  private final AppModule module;
  private final Provider<AppVersionInfo> appVersionInfoProvider;
  private final Provider<GodMode> godModeProvider;

  public AppModule_ProvideAppInfoFactory(AppModule module,
      Provider<AppVersionInfo> appVersionInfoProvider,
      Provider<GodMode> godModeProvider) {  
    assert module != null;
    this.module = module;
    assert appVersionInfoProvider != null;
    this.appVersionInfoProvider = appVersionInfoProvider;
    assert godModeProvider != null;
    this.godModeProvider = godModeProvider;
  }

  @Override
  public AppInfo get() {    
    // Each call invokes provideAppInfo again; this class keeps no instance of its own.
    return Preconditions.checkNotNull(module.provideAppInfo(appVersionInfoProvider.get(), godModeProvider.get()), "Cannot return null from a non-@Nullable @Provides method");  
  }

  public static Factory<AppInfo> create(AppModule module,
      Provider<AppVersionInfo> appVersionInfoProvider,
      Provider<GodMode> godModeProvider) {  
    return new AppModule_ProvideAppInfoFactory(module, appVersionInfoProvider, godModeProvider);
  }
}
