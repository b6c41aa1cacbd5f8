/*
 * Fills the appInfo and netPostService fields of a MainActivity from two providers stored at
 * construction. injectMembers throws NullPointerException for a null activity, then calls get on
 * each provider, setting appInfo before netPostService. The two static helpers each set one field
 * from a provider passed in by the caller, without checking the activity. The constructor's null
 * asserts apply only when assertions are enabled.
 */
package pl.fenbenex.mediasync.activities;

import dagger.MembersInjector;

import javax.inject.Provider;

import pl.fenbenex.mediasync.net.NetPostService;
import pl.fenbenex.mediasync.utils.AppInfo;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<AppInfo> appInfoProvider;
  private final Provider<NetPostService> netPostServiceProvider;

  public MainActivity_MembersInjector(
      Provider<AppInfo> appInfoProvider, Provider<NetPostService> netPostServiceProvider) {
    assert appInfoProvider != null;
    this.appInfoProvider = appInfoProvider;
    assert netPostServiceProvider != null;
    this.netPostServiceProvider = netPostServiceProvider;
  }

  public static MembersInjector<MainActivity> create(
      Provider<AppInfo> appInfoProvider, Provider<NetPostService> netPostServiceProvider) {
    return new MainActivity_MembersInjector(appInfoProvider, netPostServiceProvider);
  }

  @Override
  public void injectMembers(MainActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.appInfo = appInfoProvider.get();
    instance.netPostService = netPostServiceProvider.get();
  }

  public static void injectAppInfo(MainActivity instance, Provider<AppInfo> appInfoProvider) {
    instance.appInfo = appInfoProvider.get();
  }

  public static void injectNetPostService(
      MainActivity instance, Provider<NetPostService> netPostServiceProvider) {
    instance.netPostService = netPostServiceProvider.get();
  }
}
