/*
 * Adapts AppModule.provideDeviceTimeZone to a Dagger Factory. get() takes SharedPreferences from
 * the stored provider, builds the DeviceTimeZone through the module and rejects a null result
 * through Preconditions.checkNotNull.
 */
package pl.fenbenex.mediasync.di.modules;

import android.content.SharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import pl.fenbenex.mediasync.date.DeviceTimeZone;

public final class AppModule_ProvideDeviceTimeZoneFactory implements Factory<DeviceTimeZone> {
  private final AppModule module;
  private final Provider<SharedPreferences> sharedPreferencesProvider;

  public AppModule_ProvideDeviceTimeZoneFactory(AppModule module,
      Provider<SharedPreferences> sharedPreferencesProvider) {  
    assert module != null;
    this.module = module;
    assert sharedPreferencesProvider != null;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
  }

  @Override
  public DeviceTimeZone get() {    
    // Nothing is cached here: each call asks the provider for preferences and invokes the module
    // method again.
    return Preconditions.checkNotNull(module.provideDeviceTimeZone(sharedPreferencesProvider.get()), "Cannot return null from a non-@Nullable @Provides method");  
  }

  public static Factory<DeviceTimeZone> create(AppModule module,
      Provider<SharedPreferences> sharedPreferencesProvider) {  
    return new AppModule_ProvideDeviceTimeZoneFactory(module, sharedPreferencesProvider);
  }
}
