/*
 * Copies dependencies from seven providers into the fields of an already built UpdateService. The
 * constructor, or the create factory, stores the providers once. injectMembers then asks each
 * provider for a value and writes it into the matching field, in field order. Each static inject
 * method fills a single field on its own, so a caller can set one dependency without touching the
 * rest. The fields are assigned directly, so they must be visible from this package for the class
 * to compile.
 */
package pl.fenbenex.mediasync.services;

import android.content.SharedPreferences;

import dagger.MembersInjector;

import javax.inject.Provider;

import pl.fenbenex.mediasync.date.DeviceTimeZone;
import pl.fenbenex.mediasync.net.NetPostService;
import pl.fenbenex.mediasync.net.NetService;
import pl.fenbenex.mediasync.utils.CommandLine;
import pl.fenbenex.mediasync.utils.DateSecurityValidator;

public final class UpdateService_MembersInjector
    implements MembersInjector<UpdateService> {
  /**
   * get() is called once per field on every injection, so whether two services end up sharing an
   * object depends on the provider, not on this class.
   */
  private final Provider<SharedPreferences> sharedPreferencesProvider;

  private final Provider<CommandLine> commandLineProvider;

  private final Provider<NetService> netServiceProvider;

  private final Provider<NetPostService> netPostServiceProvider;

  private final Provider<MediaFileManager> mediaFileManagerProvider;

  private final Provider<DateSecurityValidator> dateSecurityValidatorProvider;

  private final Provider<DeviceTimeZone> deviceTimeZoneProvider;

  public UpdateService_MembersInjector(
      Provider<SharedPreferences> sharedPreferencesProvider,
      Provider<CommandLine> commandLineProvider,
      Provider<NetService> netServiceProvider,
      Provider<NetPostService> netPostServiceProvider,
      Provider<MediaFileManager> mediaFileManagerProvider,
      Provider<DateSecurityValidator> dateSecurityValidatorProvider,
      Provider<DeviceTimeZone> deviceTimeZoneProvider) {
    // The asserts only fire when the VM runs with assertions enabled; otherwise a null provider is
    // stored and fails later, with a NullPointerException at the first injectMembers call.
    assert sharedPreferencesProvider != null;
    this.sharedPreferencesProvider = sharedPreferencesProvider;
    assert commandLineProvider != null;
    this.commandLineProvider = commandLineProvider;
    assert netServiceProvider != null;
    this.netServiceProvider = netServiceProvider;
    assert netPostServiceProvider != null;
    this.netPostServiceProvider = netPostServiceProvider;
    assert mediaFileManagerProvider != null;
    this.mediaFileManagerProvider = mediaFileManagerProvider;
    assert dateSecurityValidatorProvider != null;
    this.dateSecurityValidatorProvider = dateSecurityValidatorProvider;
    assert deviceTimeZoneProvider != null;
    this.deviceTimeZoneProvider = deviceTimeZoneProvider;
  }

  /**
   * Static factory that returns the injector as its interface type; it adds nothing beyond the
   * constructor, so it has the same null checks.
   */
  public static MembersInjector<UpdateService> create(
      Provider<SharedPreferences> sharedPreferencesProvider,
      Provider<CommandLine> commandLineProvider,
      Provider<NetService> netServiceProvider,
      Provider<NetPostService> netPostServiceProvider,
      Provider<MediaFileManager> mediaFileManagerProvider,
      Provider<DateSecurityValidator> dateSecurityValidatorProvider,
      Provider<DeviceTimeZone> deviceTimeZoneProvider) {
    return new UpdateService_MembersInjector(
        sharedPreferencesProvider,
        commandLineProvider,
        netServiceProvider,
        netPostServiceProvider,
        mediaFileManagerProvider,
        dateSecurityValidatorProvider,
        deviceTimeZoneProvider);
  }

  @Override
  public void injectMembers(UpdateService instance) {
    // A null instance is rejected up front, so the failure names its cause instead of surfacing on
    // the first field write.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Fields are filled one after another, so if a provider throws, the fields before it are
    // already set and the ones after it keep their old values.
    instance.sharedPreferences = sharedPreferencesProvider.get();
    instance.commandLine = commandLineProvider.get();
    instance.netService = netServiceProvider.get();
    instance.netPostService = netPostServiceProvider.get();
    instance.mediaFileManager = mediaFileManagerProvider.get();
    instance.dateSecurityValidator = dateSecurityValidatorProvider.get();
    instance.deviceTimeZone = deviceTimeZoneProvider.get();
  }

  /**
   * Unlike injectMembers, these single-field helpers do not check instance for null; a null
   * instance throws a NullPointerException on the assignment, after the provider's get() has
   * already run.
   */
  public static void injectSharedPreferences(
      UpdateService instance, Provider<SharedPreferences> sharedPreferencesProvider) {
    instance.sharedPreferences = sharedPreferencesProvider.get();
  }

  public static void injectCommandLine(
      UpdateService instance, Provider<CommandLine> commandLineProvider) {
    instance.commandLine = commandLineProvider.get();
  }

  public static void injectNetService(
      UpdateService instance, Provider<NetService> netServiceProvider) {
    instance.netService = netServiceProvider.get();
  }

  public static void injectNetPostService(
      UpdateService instance, Provider<NetPostService> netPostServiceProvider) {
    instance.netPostService = netPostServiceProvider.get();
  }

  public static void injectMediaFileManager(
      UpdateService instance, Provider<MediaFileManager> mediaFileManagerProvider) {
    instance.mediaFileManager = mediaFileManagerProvider.get();
  }

  public static void injectDateSecurityValidator(
      UpdateService instance,
      Provider<DateSecurityValidator> dateSecurityValidatorProvider) {
    instance.dateSecurityValidator = dateSecurityValidatorProvider.get();
  }

  public static void injectDeviceTimeZone(
      UpdateService instance, Provider<DeviceTimeZone> deviceTimeZoneProvider) {
    instance.deviceTimeZone = deviceTimeZoneProvider.get();
  }
}
