/*
 * Assigns MainFragment's netPostService from a Dagger provider, either through injectMembers on an
 * instance built by create or through the static injectNetPostService helper.
 */
package pl.fenbenex.mediasync.fragments;

import dagger.MembersInjector;

import javax.inject.Provider;

import pl.fenbenex.mediasync.net.NetPostService;

public final class MainFragment_MembersInjector implements MembersInjector<MainFragment> {
  private final Provider<NetPostService> netPostServiceProvider;

  public MainFragment_MembersInjector(Provider<NetPostService> netPostServiceProvider) {
    // Checked only when assertions are enabled; otherwise a null provider shows up as a
    // NullPointerException at the first injection.
    assert netPostServiceProvider != null;
    this.netPostServiceProvider = netPostServiceProvider;
  }

  public static MembersInjector<MainFragment> create(Provider<NetPostService> netPostServiceProvider) {
    return new MainFragment_MembersInjector(netPostServiceProvider);
  }

  @Override
  public void injectMembers(MainFragment instance) {
    // A null fragment is rejected before any provider is queried.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.netPostService = netPostServiceProvider.get();
  }

  public static void injectNetPostService(MainFragment instance, Provider<NetPostService> netPostServiceProvider) {
    instance.netPostService = netPostServiceProvider.get();
  }
}
