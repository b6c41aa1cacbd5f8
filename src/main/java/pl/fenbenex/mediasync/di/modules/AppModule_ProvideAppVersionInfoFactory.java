/*
 * Adapts AppModule.provideAppVersionInfo to a Dagger Factory with no dependencies: get() calls the
 * module method on every call and rejects a null result through Preconditions.checkNotNull. The
 * module reference is checked only by an assert.
 */
package pl.fenbenex.mediasync.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import pl.fenbenex.mediasync.AppVersionInfo;

public final class AppModule_ProvideAppVersionInfoFactory implements Factory<AppVersionInfo> {
  private final AppModule module;

  public AppModule_ProvideAppVersionInfoFactory(AppModule module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public AppVersionInfo get() {    
    return Preconditions.checkNotNull(module.provideAppVersionInfo(), "Cannot return null from a non-@Nullable @Provides method");  
  }

  public static Factory<AppVersionInfo> create(AppModule module) {  
    return new AppModule_ProvideAppVersionInfoFactory(module);
  }
}
