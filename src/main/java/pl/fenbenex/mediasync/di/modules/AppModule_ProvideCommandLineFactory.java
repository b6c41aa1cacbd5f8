/*
 * Adapts AppModule.provideCommandLine to a Dagger Factory. get() pulls a DeviceTimeZone from the
 * stored provider, hands it to the module and rejects a null CommandLine through
 * Preconditions.checkNotNull.
 */
package pl.fenbenex.mediasync.di.modules;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import pl.fenbenex.mediasync.date.DeviceTimeZone;
import pl.fenbenex.mediasync.utils.CommandLine;

public final class AppModule_ProvideCommandLineFactory implements Factory<CommandLine> {
  private final AppModule module;
  private final Provider<DeviceTimeZone> deviceTimeZoneProvider;

  public AppModule_ProvideCommandLineFactory(AppModule module,
      Provider<DeviceTimeZone> deviceTimeZoneProvider) {  
    assert module != null;
    this.module = module;
    assert deviceTimeZoneProvider != null;
    this.deviceTimeZoneProvider = deviceTimeZoneProvider;
  }

  @Override
  public CommandLine get() {    
    // The DeviceTimeZone provider is asked on every call, so whether CommandLine instances share
    // one time zone object depends on that provider, not on this class.
    return Preconditions.checkNotNull(module.provideCommandLine(deviceTimeZoneProvider.get()), "Cannot return null from a non-@Nullable @Provides method");  
  }

  public static Factory<CommandLine> create(AppModule module,
      Provider<DeviceTimeZone> deviceTimeZoneProvider) {  
    return new AppModule_ProvideCommandLineFactory(module, deviceTimeZoneProvider);
  }
}
