/*
 * Injects the single godMode field of GodModeFragment from a Dagger provider, either through an
 * injector built by create or through the static injectGodMode helper.
 */
package pl.fenbenex.mediasync.fragments;

import dagger.MembersInjector;

import javax.inject.Provider;

import pl.fenbenex.mediasync.utils.GodMode;

public final class GodModeFragment_MembersInjector implements MembersInjector<GodModeFragment> {
  private final Provider<GodMode> godModeProvider;

  public GodModeFragment_MembersInjector(Provider<GodMode> godModeProvider) {
    assert godModeProvider != null;
    this.godModeProvider = godModeProvider;
  }

  public static MembersInjector<GodModeFragment> create(Provider<GodMode> godModeProvider) {
    return new GodModeFragment_MembersInjector(godModeProvider);
  }

  @Override
  public void injectMembers(GodModeFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // get() is called on every injection, so whether instances are shared depends on how the
    // provider is bound.
    instance.godMode = godModeProvider.get();
  }

  public static void injectGodMode(GodModeFragment instance, Provider<GodMode> godModeProvider) {
    instance.godMode = godModeProvider.get();
  }
}
