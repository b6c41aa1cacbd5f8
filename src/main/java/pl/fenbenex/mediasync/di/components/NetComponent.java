/*
 * Declares the Dagger component built from AppModule and NetModule, which DaggerNetComponent
 * implements. It has one inject method for each class with injected fields: the application, two
 * services, three activities and four fragments.
 */
package pl.fenbenex.mediasync.di.components;

import dagger.Component;

import javax.inject.Singleton;

import pl.fenbenex.mediasync.MediaSyncApp;
import pl.fenbenex.mediasync.activities.GodModeActivity;
import pl.fenbenex.mediasync.activities.MainActivity;
import pl.fenbenex.mediasync.activities.PlaylistsListActivity;
import pl.fenbenex.mediasync.activities.SettingsActivity;
import pl.fenbenex.mediasync.di.modules.AppModule;
import pl.fenbenex.mediasync.di.modules.NetModule;
import pl.fenbenex.mediasync.fragments.AboutDialogFragment;
import pl.fenbenex.mediasync.fragments.GodModeFragment;
import pl.fenbenex.mediasync.fragments.MainFragment;
import pl.fenbenex.mediasync.services.MediaPlayerService;
import pl.fenbenex.mediasync.services.UpdateService;

/**
 * Singleton bindings are scoped to one component instance. Objects share singletons only when they
 * are injected by the same component.
 */
@Singleton
@Component(modules = {AppModule.class, NetModule.class})
public interface NetComponent {

    // Overloads are chosen by the argument's static type. A subclass passed here is injected only
    // with the fields known to the declared type.
    void inject(MediaSyncApp app);

    void inject(UpdateService service);

    void inject(MediaPlayerService service);

    void inject(MainActivity activity);

    void inject(GodModeActivity activity);

    void inject(PlaylistsListActivity activity);

    // SettingsFragment is a nested class of SettingsActivity, and the activity itself has no
    // inject method.
    void inject(SettingsActivity.SettingsFragment fragment);

    void inject(MainFragment fragment);

    void inject(AboutDialogFragment fragment);

    void inject(GodModeFragment fragment);
}
