/*
 * Adapts AppModule.provideDateSecurityValidator to a Dagger Factory. get() takes SharedPreferences
 * from the stored provider, passes it to the module method and rejects a null validator through
 * Preconditions.checkNotNull.
 */
package pl.fenbenex.mediasync.di.modules;

import android.content.SharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import pl.fenbenex.mediasync.utils.DateSecurityValidator;

public final class AppModule_ProvideDateSecurityValidatorFactory implements Factory<DateSecurityValidator> {
  private final AppModule module;
  private final Provider<SharedPreferences> sharedPreferencesProvider;

  public AppModule_ProvideDateSecurityValidatorFactory(AppModule module,
      Provider<SharedPreferences> sharedPreferencesProvider) {  
    assert module != null;
    this.module = module;
    assert sharedPreferencesProvider != null;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
  }

  @Override
  public DateSecurityValidator get() {    
    // A new module call happens on each get(); this factory holds neither the preferences nor the
    // validator between calls, so sharing one instance is left to whatever wraps it.
    return Preconditions.checkNotNull(module.provideDateSecurityValidator(sharedPreferencesProvider.get()), "Cannot return null from a non-@Nullable @Provides method");  
  }

  public static Factory<DateSecurityValidator> create(AppModule module,
      Provider<SharedPreferences> sharedPreferencesProvider) {  
    return new AppModule_ProvideDateSecurityValidatorFactory(module, sharedPreferencesProvider);
  }
}
