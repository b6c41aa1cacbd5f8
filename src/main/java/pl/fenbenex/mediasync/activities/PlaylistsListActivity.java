/*
 * Lists the device's playlists so the user can choose one, and returns the choice to the calling
 * activity. onCreate builds the list once, with a favourite entry of id 0 placed ahead of the
 * database playlists sorted by name. The click handler indexes that same list by row position,
 * posts the picked playlist id to the server, and finishes with the id and name as result extras.
 */
package pl.fenbenex.mediasync.activities;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

import javax.inject.Inject;

import pl.fenbenex.mediasync.MediaSyncApp;
import pl.fenbenex.mediasync.R;
import pl.fenbenex.mediasync.db.MediaDbAdapter;
import pl.fenbenex.mediasync.models.Playlist;
import pl.fenbenex.mediasync.net.NetPostService;

public class PlaylistsListActivity extends ListActivity {
    public static final String PLAYLIST_ID = "playlistId";
    public static final String PLAYLIST_NAME = "playlistName";

    @Inject
    NetPostService netPostService;

    private List<Playlist> playlists;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((MediaSyncApp) getApplication()).getNetComponent().inject(this);

        final Playlist favourite = new Playlist();
        favourite.id = 0;
        favourite.name = getString(R.string.playlist_favourite);

        // Sorting compares lower-cased names, so Rock and rock tie and upper-case names do not
        // sort ahead of lower-case ones.
        playlists = StreamSupport
                .stream(MediaDbAdapter.getDevicePlaylists())
                .sorted((a, b) -> a.name.toLowerCase().compareTo(b.name.toLowerCase()))
                .collect(Collectors.toList());
        // Inserted after sorting, so the favourite always stays first whatever its localized name.
        playlists.add(0, favourite);

        final List<String> list = StreamSupport.stream(playlists)
                .map(playlist -> playlist.name)
                .collect(Collectors.toList());
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, list);
        setListAdapter(adapter);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Row positions match playlists indices because the adapter's string list was mapped from
        // playlists in the same order.
        final Playlist playlist = playlists.get(position);
        netPostService.postDevicePlaylist(playlist.id);

        final Intent result = new Intent();
        result.putExtra(PLAYLIST_ID, playlist.id);
        result.putExtra(PLAYLIST_NAME, playlist.name);
        setResult(RESULT_OK, result);

        finish();
    }
}
