/*
 * Wires the app's objects for NetComponent. The Builder collects a required AppModule and an
 * optional NetModule, which is created if absent. initialize wraps each module factory in
 * DoubleCheck, so each binding is created once per component and then shared. Providers are
 * assigned in dependency order, because later factories take earlier providers as arguments. The
 * members injectors built last pass those providers on to the application, services, activities
 * and fragments, and each inject method simply forwards to its injector.
 */
package pl.fenbenex.mediasync.di.components;

import android.content.Context;
import android.content.SharedPreferences;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import pl.fenbenex.mediasync.AppVersionInfo;
import pl.fenbenex.mediasync.MediaSyncApp;
import pl.fenbenex.mediasync.MediaSyncApp_MembersInjector;
import pl.fenbenex.mediasync.activities.GodModeActivity;
import pl.fenbenex.mediasync.activities.GodModeActivity_MembersInjector;
import pl.fenbenex.mediasync.activities.MainActivity;
import pl.fenbenex.mediasync.activities.MainActivity_MembersInjector;
import pl.fenbenex.mediasync.activities.PlaylistsListActivity;
import pl.fenbenex.mediasync.activities.PlaylistsListActivity_MembersInjector;
import pl.fenbenex.mediasync.activities.SettingsActivity;
import pl.fenbenex.mediasync.activities.SettingsActivity_SettingsFragment_MembersInjector;
import pl.fenbenex.mediasync.date.DeviceTimeZone;
import pl.fenbenex.mediasync.di.modules.AppModule;
import pl.fenbenex.mediasync.di.modules.AppModule_ProvideAppInfoFactory;
import pl.fenbenex.mediasync.di.modules.AppModule_ProvideAppVersionInfoFactory;
import pl.fenbenex.mediasync.di.modules.AppModule_ProvideCommandLineFactory;
import pl.fenbenex.mediasync.di.modules.AppModule_ProvideContextFactory;
import pl.fenbenex.mediasync.di.modules.AppModule_ProvideDateSecurityValidatorFactory;
import pl.fenbenex.mediasync.di.modules.AppModule_ProvideDeviceTimeZoneFactory;
import pl.fenbenex.mediasync.di.modules.AppModule_ProvideGodModeFactory;
import pl.fenbenex.mediasync.di.modules.AppModule_ProvideMyCipherFactory;
import pl.fenbenex.mediasync.di.modules.AppModule_ProvideSharedPreferencesFactory;
import pl.fenbenex.mediasync.di.modules.NetModule;
import pl.fenbenex.mediasync.di.modules.NetModule_ProvideMediaFileManagerFactory;
import pl.fenbenex.mediasync.di.modules.NetModule_ProvideNetPostServiceFactory;
import pl.fenbenex.mediasync.di.modules.NetModule_ProvideNetServiceFactory;
import pl.fenbenex.mediasync.fragments.AboutDialogFragment;
import pl.fenbenex.mediasync.fragments.AboutDialogFragment_MembersInjector;
import pl.fenbenex.mediasync.fragments.GodModeFragment;
import pl.fenbenex.mediasync.fragments.GodModeFragment_MembersInjector;
import pl.fenbenex.mediasync.fragments.MainFragment;
import pl.fenbenex.mediasync.fragments.MainFragment_MembersInjector;
import pl.fenbenex.mediasync.net.NetPostService;
import pl.fenbenex.mediasync.net.NetService;
import pl.fenbenex.mediasync.services.MediaFileManager;
import pl.fenbenex.mediasync.services.MediaPlayerService;
import pl.fenbenex.mediasync.services.MediaPlayerService_MembersInjector;
import pl.fenbenex.mediasync.services.UpdateService;
import pl.fenbenex.mediasync.services.UpdateService_MembersInjector;
import pl.fenbenex.mediasync.utils.AppInfo;
import pl.fenbenex.mediasync.utils.CommandLine;
import pl.fenbenex.mediasync.utils.DateSecurityValidator;
import pl.fenbenex.mediasync.utils.GodMode;
import pl.fenbenex.mediasync.utils.MyCipher;

public final class DaggerNetComponent implements NetComponent {
  /**
   * Every provider field is assigned once in initialize. Because of DoubleCheck, each returns the
   * same instance on every get.
   */
  private Provider<AppInfo> provideAppInfoProvider;

  private Provider<AppVersionInfo> provideAppVersionInfoProvider;

  private Provider<Context> provideContextProvider;

  private Provider<GodMode> provideGodModeProvider;

  private Provider<SharedPreferences> provideSharedPreferencesProvider;

  private Provider<NetPostService> provideNetPostServiceProvider;

  private Provider<DeviceTimeZone> provideDeviceTimeZoneProvider;

  /**
   * There is one members injector per inject target, holding the providers for that type's
   * injected fields.
   */
  private MembersInjector<MediaSyncApp> mediaSyncAppMembersInjector;

  private Provider<CommandLine> provideCommandLineProvider;

  private Provider<MyCipher> provideMyCipherProvider;

  private Provider<NetService> provideNetServiceProvider;

  private Provider<MediaFileManager> provideMediaFileManagerProvider;

  private Provider<DateSecurityValidator> provideDateSecurityValidatorProvider;

  private MembersInjector<UpdateService> updateServiceMembersInjector;

  private MembersInjector<MediaPlayerService> mediaPlayerServiceMembersInjector;

  private MembersInjector<MainActivity> mainActivityMembersInjector;

  private MembersInjector<GodModeActivity> godModeActivityMembersInjector;

  private MembersInjector<PlaylistsListActivity> playlistsListActivityMembersInjector;

  private MembersInjector<SettingsActivity.SettingsFragment> settingsFragmentMembersInjector;

  private MembersInjector<MainFragment> mainFragmentMembersInjector;

  private MembersInjector<AboutDialogFragment> aboutDialogFragmentMembersInjector;

  private MembersInjector<GodModeFragment> godModeFragmentMembersInjector;

  /**
   * The assert only runs when assertions are enabled. Builder.build is the caller and always
   * passes itself.
   */
  private DaggerNetComponent(Builder builder) {  
    assert builder != null;
    initialize(builder);
  }

  /**
   * Call appModule before build. netModule may be left out.
   */
  public static Builder builder() {  
    return new Builder();
  }

  private void initialize(final Builder builder) {  

    // Context and SharedPreferences are assigned first because the post service, file manager and
    // several other factories take them.
    this.provideContextProvider = DoubleCheck.provider(AppModule_ProvideContextFactory.create(builder.appModule));

    this.provideSharedPreferencesProvider = DoubleCheck.provider(AppModule_ProvideSharedPreferencesFactory.create(builder.appModule));

    this.provideAppVersionInfoProvider = DoubleCheck.provider(AppModule_ProvideAppVersionInfoFactory.create(builder.appModule));

    this.provideGodModeProvider = DoubleCheck.provider(AppModule_ProvideGodModeFactory.create(builder.appModule));

    // AppInfo takes the version info and god mode providers, so those two must be assigned above.
    // Moving this line earlier would hand the factory null providers.
    this.provideAppInfoProvider =
        DoubleCheck.provider(
            AppModule_ProvideAppInfoFactory.create(
                builder.appModule, provideAppVersionInfoProvider, provideGodModeProvider));

    // The post service needs context, preferences and AppInfo. It is then reused by the net
    // service, file manager, application and several screens, all sharing one instance.
    this.provideNetPostServiceProvider =
        DoubleCheck.provider(
            NetModule_ProvideNetPostServiceFactory.create(
                builder.netModule,
                provideContextProvider,
                provideSharedPreferencesProvider,
                provideAppInfoProvider));

    // The time zone depends only on preferences. It also feeds the command line provider and the
    // update service.
    this.provideDeviceTimeZoneProvider = DoubleCheck.provider(AppModule_ProvideDeviceTimeZoneFactory.create(builder.appModule, provideSharedPreferencesProvider));

    // The application only needs the post service and the time zone, so its injector can be built
    // before the remaining providers exist.
    this.mediaSyncAppMembersInjector =
        MediaSyncApp_MembersInjector.create(provideNetPostServiceProvider, provideDeviceTimeZoneProvider);

    this.provideCommandLineProvider = DoubleCheck.provider(AppModule_ProvideCommandLineFactory.create(builder.appModule, provideDeviceTimeZoneProvider));

    this.provideMyCipherProvider = DoubleCheck.provider(AppModule_ProvideMyCipherFactory.create(builder.appModule));

    // The net service takes four providers, and the cipher provider is assigned just above it for
    // that reason.
    this.provideNetServiceProvider = DoubleCheck.provider(NetModule_ProvideNetServiceFactory.create(builder.netModule, provideNetPostServiceProvider, provideSharedPreferencesProvider, provideMyCipherProvider, provideAppInfoProvider));

    // The file manager shares the post service and preferences instances with the net service.
    this.provideMediaFileManagerProvider = DoubleCheck.provider(NetModule_ProvideMediaFileManagerFactory.create(builder.netModule, provideContextProvider, provideAppInfoProvider, provideSharedPreferencesProvider, provideNetPostServiceProvider));

    // The date validator is needed by both the update service and the media player service, so it
    // must exist before either injector.
    this.provideDateSecurityValidatorProvider = DoubleCheck.provider(AppModule_ProvideDateSecurityValidatorFactory.create(builder.appModule, provideSharedPreferencesProvider));

    // The update service has the widest set, with seven providers. The argument order must follow
    // the create signature of its injector.
    this.updateServiceMembersInjector =
        UpdateService_MembersInjector.create(
            provideSharedPreferencesProvider,
            provideCommandLineProvider,
            provideNetServiceProvider,
            provideNetPostServiceProvider,
            provideMediaFileManagerProvider,
            provideDateSecurityValidatorProvider,
            provideDeviceTimeZoneProvider);

    this.mediaPlayerServiceMembersInjector = MediaPlayerService_MembersInjector.create(provideDateSecurityValidatorProvider);

    this.mainActivityMembersInjector = MainActivity_MembersInjector.create(provideAppInfoProvider, provideNetPostServiceProvider);

    this.godModeActivityMembersInjector = GodModeActivity_MembersInjector.create(provideGodModeProvider);

    this.playlistsListActivityMembersInjector = PlaylistsListActivity_MembersInjector.create(provideNetPostServiceProvider);

    // The nested SettingsFragment has its own injector, using the cipher and god mode providers.
    this.settingsFragmentMembersInjector =
        SettingsActivity_SettingsFragment_MembersInjector.create(
            provideMyCipherProvider, provideGodModeProvider);

    this.mainFragmentMembersInjector = MainFragment_MembersInjector.create(provideNetPostServiceProvider);

    this.aboutDialogFragmentMembersInjector = AboutDialogFragment_MembersInjector.create(provideGodModeProvider, provideAppInfoProvider, provideMyCipherProvider);

    this.godModeFragmentMembersInjector = GodModeFragment_MembersInjector.create(provideGodModeProvider);
  }

  /**
   * Each inject method fills the passed object's injected fields from this component's shared
   * providers. Injecting the same object twice sets the same instances again.
   */
  @Override
  public void inject(MediaSyncApp app) {
    mediaSyncAppMembersInjector.injectMembers(app);
  }

  @Override
  public void inject(UpdateService service) {
    updateServiceMembersInjector.injectMembers(service);
  }

  @Override
  public void inject(MediaPlayerService service) {
    mediaPlayerServiceMembersInjector.injectMembers(service);
  }

  @Override
  public void inject(MainActivity activity) {
    mainActivityMembersInjector.injectMembers(activity);
  }

  @Override
  public void inject(GodModeActivity activity) {
    godModeActivityMembersInjector.injectMembers(activity);
  }

  @Override
  public void inject(PlaylistsListActivity activity) {
    playlistsListActivityMembersInjector.injectMembers(activity);
  }

  @Override
  public void inject(SettingsActivity.SettingsFragment fragment) {
    settingsFragmentMembersInjector.injectMembers(fragment);
  }

  @Override
  public void inject(MainFragment fragment) {
    mainFragmentMembersInjector.injectMembers(fragment);
  }

  @Override
  public void inject(AboutDialogFragment fragment) {
    aboutDialogFragmentMembersInjector.injectMembers(fragment);
  }

  @Override
  public void inject(GodModeFragment fragment) {
    godModeFragmentMembersInjector.injectMembers(fragment);
  }

  /**
   * Every build creates a separate component with new DoubleCheck wrappers. Two builds therefore
   * never share singletons.
   */
  public static final class Builder {
    private AppModule appModule;

    private NetModule netModule;

    private Builder() {
      
    }

    /**
     * A missing AppModule fails at once with an IllegalStateException naming the class. A missing
     * NetModule is replaced by a default, which is stored on the builder, so a later build reuses
     * it.
     */
    public NetComponent build() {
      if (appModule == null) {
        throw new IllegalStateException(AppModule.class.getCanonicalName() + " must be set");
      }
      if (netModule == null) {
        this.netModule = new NetModule();
      }
      return new DaggerNetComponent(this);
    }

    /**
     * Null is rejected here through checkNotNull, not later in build.
     */
    public Builder appModule(AppModule appModule) {
      this.appModule = Preconditions.checkNotNull(appModule);
      return this;
    }

    /**
     * Setting a module replaces the default that build would otherwise create. Null is rejected as
     * for appModule.
     */
    public Builder netModule(NetModule netModule) {
      this.netModule = Preconditions.checkNotNull(netModule);
      return this;
    }
  }
}
