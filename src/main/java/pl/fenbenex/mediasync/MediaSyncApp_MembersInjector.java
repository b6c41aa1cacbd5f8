/*
 * Fills the two injected fields of a MediaSyncApp, its network posting service and device time
 * zone, from providers held since construction. injectMembers rejects a null target, then calls
 * get on each provider in that order. The constructor's asserts only run when assertions are
 * enabled, so otherwise a null provider surfaces later, on the first injection.
 */
package pl.fenbenex.mediasync;

import dagger.MembersInjector;

import javax.inject.Provider;

import pl.fenbenex.mediasync.date.DeviceTimeZone;
import pl.fenbenex.mediasync.net.NetPostService;

public final class MediaSyncApp_MembersInjector implements MembersInjector<MediaSyncApp> {
  private final Provider<NetPostService> netPostServiceProvider;
  private final Provider<DeviceTimeZone> deviceTimeZoneProvider;

  public MediaSyncApp_MembersInjector(
      Provider<NetPostService> netPostServiceProvider,
      Provider<DeviceTimeZone> deviceTimeZoneProvider) {
    assert netPostServiceProvider != null;
    this.netPostServiceProvider = netPostServiceProvider;
    assert deviceTimeZoneProvider != null;
    this.deviceTimeZoneProvider = deviceTimeZoneProvider;
  }

  public static MembersInjector<MediaSyncApp> create(
      Provider<NetPostService> netPostServiceProvider,
      Provider<DeviceTimeZone> deviceTimeZoneProvider) {
    return new MediaSyncApp_MembersInjector(netPostServiceProvider, deviceTimeZoneProvider);
  }

  @Override
  public void injectMembers(MediaSyncApp instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.netPostService = netPostServiceProvider.get();
    instance.deviceTimeZone = deviceTimeZoneProvider.get();
  }

  /**
   * Unlike injectMembers, there is no null check here, so a null instance fails with
   * NullPointerException on the field write.
   */
  public static void injectNetPostService(
      MediaSyncApp instance, Provider<NetPostService> netPostServiceProvider) {
    instance.netPostService = netPostServiceProvider.get();
  }

  public static void injectDeviceTimeZone(
      MediaSyncApp instance, Provider<DeviceTimeZone> deviceTimeZoneProvider) {
    instance.deviceTimeZone = deviceTimeZoneProvider.get();
  }
}
