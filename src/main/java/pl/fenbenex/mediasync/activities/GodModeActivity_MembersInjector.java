/*
 * Sets the godMode field of a GodModeActivity from a provider kept since construction.
 * injectMembers rejects a null activity with NullPointerException, while the static injectGodMode
 * does no null check and fails on the field write instead. The constructor's assert guards the
 * provider only when assertions are enabled.
 */
package pl.fenbenex.mediasync.activities;

import dagger.MembersInjector;

import javax.inject.Provider;

import pl.fenbenex.mediasync.utils.GodMode;

public final class GodModeActivity_MembersInjector implements MembersInjector<GodModeActivity> {
  private final Provider<GodMode> godModeProvider;

  public GodModeActivity_MembersInjector(Provider<GodMode> godModeProvider) {
    assert godModeProvider != null;
    this.godModeProvider = godModeProvider;
  }

  public static MembersInjector<GodModeActivity> create(Provider<GodMode> godModeProvider) {
    return new GodModeActivity_MembersInjector(godModeProvider);
  }

  @Override
  public void injectMembers(GodModeActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.godMode = godModeProvider.get();
  }

  public static void injectGodMode(GodModeActivity instance, Provider<GodMode> godModeProvider) {
    instance.godMode = godModeProvider.get();
  }
}
