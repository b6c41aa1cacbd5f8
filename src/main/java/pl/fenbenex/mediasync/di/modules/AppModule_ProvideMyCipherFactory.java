/*
 * Adapts AppModule.provideMyCipher to a Dagger Factory with no provider inputs: get() calls the
 * module, which uses its stored Application, and rejects a null MyCipher through
 * Preconditions.checkNotNull.
 */
package pl.fenbenex.mediasync.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import pl.fenbenex.mediasync.utils.MyCipher;

public final class AppModule_ProvideMyCipherFactory implements Factory<MyCipher> {
  private final AppModule module;

  public AppModule_ProvideMyCipherFactory(AppModule module) {  
    assert module != null;
    this.module = module;
  }

  @Override
  public MyCipher get() {    
    return Preconditions.checkNotNull(module.provideMyCipher(), "Cannot return null from a non-@Nullable @Provides method");  
  }

  public static Factory<MyCipher> create(AppModule module) {  
    return new AppModule_ProvideMyCipherFactory(module);
  }
}
