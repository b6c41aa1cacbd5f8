/*
 * Fills the three injected fields of AboutDialogFragment from Dagger providers. The providers are
 * captured once at construction. injectMembers then calls each provider's get() and assigns the
 * result. The static helpers do the same for one field at a time and need no injector instance.
 */
package pl.fenbenex.mediasync.fragments;

import dagger.MembersInjector;

import javax.inject.Provider;

import pl.fenbenex.mediasync.utils.AppInfo;
import pl.fenbenex.mediasync.utils.GodMode;
import pl.fenbenex.mediasync.utils.MyCipher;

public final class AboutDialogFragment_MembersInjector
    implements MembersInjector<AboutDialogFragment> {
  private final Provider<GodMode> godModeProvider;
  private final Provider<AppInfo> appInfoProvider;
  private final Provider<MyCipher> myCipherProvider;

  public AboutDialogFragment_MembersInjector(Provider<GodMode> godModeProvider, Provider<AppInfo> appInfoProvider, Provider<MyCipher> myCipherProvider) {
    // These asserts run only when the JVM enables assertions; otherwise a null provider is stored
    // and fails later at get().
    assert godModeProvider != null;
    this.godModeProvider = godModeProvider;
    assert appInfoProvider != null;
    this.appInfoProvider = appInfoProvider;
    assert myCipherProvider != null;
    this.myCipherProvider = myCipherProvider;
  }

  public static MembersInjector<AboutDialogFragment> create(Provider<GodMode> godModeProvider, Provider<AppInfo> appInfoProvider, Provider<MyCipher> myCipherProvider) {
    return new AboutDialogFragment_MembersInjector(godModeProvider, appInfoProvider, myCipherProvider);
  }

  @Override
  public void injectMembers(AboutDialogFragment instance) {
    // Rejecting a null target up front gives a clear message instead of failing on the first field
    // assignment.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.godMode = godModeProvider.get();
    instance.appInfo = appInfoProvider.get();
    instance.myCipher = myCipherProvider.get();
  }

  /**
   * Sets godMode only; appInfo and myCipher are left as they were.
   */
  public static void injectGodMode(AboutDialogFragment instance, Provider<GodMode> godModeProvider) {
    instance.godMode = godModeProvider.get();
  }

  public static void injectAppInfo(AboutDialogFragment instance, Provider<AppInfo> appInfoProvider) {
    instance.appInfo = appInfoProvider.get();
  }

  public static void injectMyCipher(AboutDialogFragment instance, Provider<MyCipher> myCipherProvider) {
    instance.myCipher = myCipherProvider.get();
  }
}
