/*
 * Sets the myCipher and godMode fields of a SettingsFragment from two providers stored at
 * construction. injectMembers throws NullPointerException on a null fragment, then calls get on
 * the cipher provider before the god mode provider. The static injectMyCipher and injectGodMode
 * each assign one field from a provider given on each call, with no null check on the fragment.
 * The constructor's asserts guard the providers only when assertions are enabled.
 */
package pl.fenbenex.mediasync.activities;

import dagger.MembersInjector;

import javax.inject.Provider;

import pl.fenbenex.mediasync.utils.GodMode;
import pl.fenbenex.mediasync.utils.MyCipher;

public final class SettingsActivity_SettingsFragment_MembersInjector
    implements MembersInjector<SettingsActivity.SettingsFragment> {
  private final Provider<MyCipher> myCipherProvider;
  private final Provider<GodMode> godModeProvider;

  public SettingsActivity_SettingsFragment_MembersInjector(
      Provider<MyCipher> myCipherProvider, Provider<GodMode> godModeProvider) {
    assert myCipherProvider != null;
    this.myCipherProvider = myCipherProvider;
    assert godModeProvider != null;
    this.godModeProvider = godModeProvider;
  }

  public static MembersInjector<SettingsActivity.SettingsFragment> create(
      Provider<MyCipher> myCipherProvider, Provider<GodMode> godModeProvider) {
    return new SettingsActivity_SettingsFragment_MembersInjector(myCipherProvider, godModeProvider);
  }

  @Override
  public void injectMembers(SettingsActivity.SettingsFragment instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.myCipher = myCipherProvider.get();
    instance.godMode = godModeProvider.get();
  }

  public static void injectMyCipher(SettingsActivity.SettingsFragment instance, Provider<MyCipher> myCipherProvider) {
    instance.myCipher = myCipherProvider.get();
  }

  public static void injectGodMode(SettingsActivity.SettingsFragment instance, Provider<GodMode> godModeProvider) {
    instance.godMode = godModeProvider.get();
  }
}
