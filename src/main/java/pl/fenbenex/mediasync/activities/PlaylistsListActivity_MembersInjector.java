/*
 * Sets the netPostService field of a PlaylistsListActivity from the provider stored at
 * construction. injectMembers throws NullPointerException on a null activity before calling the
 * provider. injectNetPostService does the same assignment with a provider passed on each call and
 * no null check. The assert in the constructor checks the provider only when assertions are
 * enabled.
 */
package pl.fenbenex.mediasync.activities;

import dagger.MembersInjector;

import javax.inject.Provider;

import pl.fenbenex.mediasync.net.NetPostService;

public final class PlaylistsListActivity_MembersInjector
    implements MembersInjector<PlaylistsListActivity> {
  private final Provider<NetPostService> netPostServiceProvider;

  public PlaylistsListActivity_MembersInjector(Provider<NetPostService> netPostServiceProvider) {
    assert netPostServiceProvider != null;
    this.netPostServiceProvider = netPostServiceProvider;
  }

  public static MembersInjector<PlaylistsListActivity> create(
      Provider<NetPostService> netPostServiceProvider) {
    return new PlaylistsListActivity_MembersInjector(netPostServiceProvider);
  }

  @Override
  public void injectMembers(PlaylistsListActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.netPostService = netPostServiceProvider.get();
  }

  public static void injectNetPostService(
      PlaylistsListActivity instance, Provider<NetPostService> netPostServiceProvider) {
    instance.netPostService = netPostServiceProvider.get();
  }
}
