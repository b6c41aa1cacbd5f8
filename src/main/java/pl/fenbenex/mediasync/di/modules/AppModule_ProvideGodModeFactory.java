/*
 * Adapts AppModule.provideGodMode to a Dagger Factory with no dependencies: get() calls the module
 * method on every call and rejects a null result through Preconditions.checkNotNull, with the
 * module reference checked only by an assert.
 */
package pl.fenbenex.mediasync.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import pl.fenbenex.mediasync.utils.GodMode;

public final class AppModule_ProvideGodModeFactory implements Factory<GodMode> {
  private final AppModule module;

  public AppModule_ProvideGodModeFactory(AppModule module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public GodMode get() {    
    return Preconditions.checkNotNull(module.provideGodMode(), "Cannot return null from a non-@Nullable @Provides method");  
  }

  public static Factory<GodMode> create(AppModule module) {  
    return new AppModule_ProvideGodModeFactory(module);
  }
}
