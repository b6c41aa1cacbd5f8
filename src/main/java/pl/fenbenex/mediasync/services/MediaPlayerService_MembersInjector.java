/*
 * Supplies MediaPlayerService with its DateSecurityValidator. The injector holds one provider, and
 * each injectMembers call takes a value from it and assigns that value to the service's
 * package-visible field. The static helper makes the same assignment without needing an injector
 * instance.
 */
package pl.fenbenex.mediasync.services;

import dagger.MembersInjector;

import javax.inject.Provider;

import pl.fenbenex.mediasync.utils.DateSecurityValidator;

public final class MediaPlayerService_MembersInjector implements MembersInjector<MediaPlayerService> {
    private final Provider<DateSecurityValidator> dateSecurityValidatorProvider;

    public MediaPlayerService_MembersInjector(Provider<DateSecurityValidator> dateSecurityValidatorProvider) {
        // The assert only runs when assertions are enabled; otherwise a null provider fails later,
        // at the first get.
        assert dateSecurityValidatorProvider != null;
        this.dateSecurityValidatorProvider = dateSecurityValidatorProvider;
    }

    public static MembersInjector<MediaPlayerService> create(Provider<DateSecurityValidator> dateSecurityValidatorProvider) {
        return new MediaPlayerService_MembersInjector(dateSecurityValidatorProvider);
    }

    @Override
    public void injectMembers(MediaPlayerService instance) {
        // A null target raises NullPointerException instead of leaving the field unset.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.dateSecurityValidator = dateSecurityValidatorProvider.get();
    }

    public static void injectDateSecurityValidator(MediaPlayerService instance, Provider<DateSecurityValidator> dateSecurityValidatorProvider) {
        instance.dateSecurityValidator = dateSecurityValidatorProvider.get();
    }
}
