/*
 * Drives the main playback screen: it reflects a bound MediaPlayerService's progress in its
 * controls and sends the user's playback, like and playlist actions back to that service and to
 * NetPostService. Binding follows the visible lifecycle: onStart binds and onStop unbinds. A local
 * broadcast receiver, registered between onResume and onPause, rebinds when playback starts and
 * reloads the playlist on updates. All view state passes through updateUI, where a null progress
 * means idle. The chosen playlist lives in default shared preferences under playlist_id and is
 * mirrored in mCurrentPlaylist.
 */
package pl.fenbenex.mediasync.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.fenbenex.mediasync.MediaSyncApp;
import pl.fenbenex.mediasync.R;
import pl.fenbenex.mediasync.activities.FilterActivity;
import pl.fenbenex.mediasync.activities.PlaylistsListActivity;
import pl.fenbenex.mediasync.activities.SettingsActivity;
import pl.fenbenex.mediasync.db.MediaDbAdapter;
import pl.fenbenex.mediasync.models.Playlist;
import pl.fenbenex.mediasync.net.NetPostService;
import pl.fenbenex.mediasync.services.MediaPlayerService;

public class MainFragment extends Fragment
        implements View.OnClickListener, MediaPlayerService.OnProgress, SeekBar.OnSeekBarChangeListener {

    private Logger log = LoggerFactory.getLogger(MainFragment.class);
    /**
     * Request code passed to startActivityForResult for the playlist picker and matched again in
     * onActivityResult.
     */
    final public static int PLAYLIST_REQUEST_ID = 1;

    @Inject
    NetPostService netPostService;

    private ImageButton mPlayButton;
    private ImageButton mMuteButton;
    private ImageButton mNextButton;
    private ImageButton mLikeButton;
    private ImageButton mDislikeButton;
    private ImageButton mFilterButton;
    private TextView mGenre;
    private TextView mArtist;
    private TextView mTitle;
    private TextView mProgressText;
    private TextView mMaxProgressText;
    private Button mChangePlaylist;
    private SeekBar mSeekBar;
    private ImageView mFavouriteImage;

    /**
     * Loaded from the database by the stored playlist id; when it is null, updateUI labels the
     * button with the favourites string.
     */
    private Playlist mCurrentPlaylist;

    /**
     * False while the user drags the seek bar, so incoming progress does not move the thumb under
     * the finger.
     */
    private boolean mUpdateSeekBar;
    /**
     * Set only in onServiceConnected and cleared on unbind or on an unexpected disconnect; it
     * decides whether the play button starts or stops playback.
     */
    private boolean mMediaPlayerBound = false;
    /**
     * Cached copy of the block_playlist_change preference, refreshed only when updateUI draws the
     * idle state.
     */
    private boolean mBlockPlaylistChange = false;

    private MediaPlayerService mMediaPlayerService;
    private MainFragmentReceiver mMainFragmentReceiver;

    public MainFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // After the base setup, injection runs so that netPostService is set before any click
        // reaches onClick.
        super.onCreate(savedInstanceState);
        ((MediaSyncApp)getActivity().getApplication()).getNetComponent().inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);

        mPlayButton = (ImageButton) rootView.findViewById(R.id.button_play);
        mPlayButton.setOnClickListener(this);
        mMuteButton = (ImageButton) rootView.findViewById(R.id.button_mute);
        mMuteButton.setOnClickListener(this);
        mNextButton = (ImageButton) rootView.findViewById(R.id.button_next);
        mNextButton.setOnClickListener(this);
        mLikeButton = (ImageButton) rootView.findViewById(R.id.button_like);
        mLikeButton.setOnClickListener(this);
        mDislikeButton = (ImageButton) rootView.findViewById(R.id.button_dislike);
        mDislikeButton.setOnClickListener(this);
        mFilterButton = (ImageButton) rootView.findViewById(R.id.button_filter);
        mFilterButton.setOnClickListener(this);

        mSeekBar = (SeekBar) rootView.findViewById(R.id.seek_bar);
        mSeekBar.setOnSeekBarChangeListener(this);

        mGenre = (TextView) rootView.findViewById(R.id.playlist_name_text);
        mArtist = (TextView) rootView.findViewById(R.id.artist_text);
        mTitle = (TextView) rootView.findViewById(R.id.title_text);
        mProgressText = (TextView) rootView.findViewById(R.id.progress_text);
        mMaxProgressText = (TextView) rootView.findViewById(R.id.max_progress_text);
        mChangePlaylist = (Button) rootView.findViewById(R.id.button_change_playlist);
        mChangePlaylist.setOnClickListener(this);
        mFavouriteImage = (ImageView) rootView.findViewById(R.id.favourite_view);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Reads the raw stored string; an empty value opens SettingsActivity, while this view is
        // still created and returned.
        String deviceId = prefs.getString("menu_device_id", "");
        if (deviceId.isEmpty()) {
            Intent startSettingsActivity = new Intent(getActivity(), SettingsActivity.class);
            startActivity(startSettingsActivity);
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binds only if the service is already running; otherwise the controls stay idle until a
        // STARTED broadcast or the play button binds.
        bindMediaPlayer();

        SharedPreferences sharedPreferences
                = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Defaults to playlist id 0 when nothing has been chosen yet.
        int playlistId = sharedPreferences.getInt("playlist_id", 0);
        mCurrentPlaylist = MediaDbAdapter.getDevicePlaylist(playlistId);

        // Lets progress updates move the seek bar again.
        mUpdateSeekBar = true;

        // Draws the idle state right away; real progress replaces it once the service connects and
        // calls onProgress.
        updateUI(null);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Releases the binding taken in onStart or by the play button; stopping playback is left
        // to stopMediaPlayer.
        unbindMediaPlayer();
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter("pl.fenbenex.mediasync.UPDATE_BROADCAST");
        intentFilter.addAction("pl.fenbenex.mediasync.STARTED_BROADCAST");
        // A fresh receiver is created on each resume, so onPause must unregister that same
        // instance.
        mMainFragmentReceiver = new MainFragmentReceiver();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMainFragmentReceiver,
                intentFilter);
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMainFragmentReceiver);
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_change_playlist:
                Intent changePlaylist = new Intent(getActivity(), PlaylistsListActivity.class);
                // The result arrives in onActivityResult under PLAYLIST_REQUEST_ID.
                startActivityForResult(changePlaylist, PLAYLIST_REQUEST_ID);
                log.debug("onClick: change playlisy");
                break;
            case R.id.button_filter:
                Intent filter = new Intent(getActivity(), FilterActivity.class);
                startActivity(filter);
                log.debug("onClick: filter");
                break;
            case R.id.button_play:
                // Starts the service and then binds. If the service is not yet reported running,
                // bindMediaPlayer skips the bind and the STARTED broadcast completes it later.
                if (!mMediaPlayerBound) {
                    MediaPlayerService.startMediaPlayer(getActivity());
                    bindMediaPlayer();
                    log.debug("onClick: play pressed");
                } else {
                    // Unbinds before stopping so the fragment no longer holds the connection, then
                    // draws the idle state directly rather than waiting for a callback.
                    unbindMediaPlayer();
                    MediaPlayerService.stopMediaPlayer(getActivity());
                    updateUI(null);
                    log.debug("onClick: stop pressed");
                }
                break;
            case R.id.button_mute:
                // The icon switches to what updateUI shows for the new state: ic_unmute while
                // muted and ic_mute otherwise. updateUI enables this button only while it is
                // drawing a progress.
                if (mMediaPlayerService.isMuted()) {
                    mMuteButton.setImageResource(R.mipmap.ic_mute);
                    mMediaPlayerService.unMute();
                    log.debug("onClick: unmute");
                } else {
                    mMuteButton.setImageResource(R.mipmap.ic_unmute);
                    mMediaPlayerService.mute();
                    log.debug("onClick: mute");
                }
                break;
            case R.id.button_next:
                mMediaPlayerService.nextTrack();
                log.debug("onClick: next track");
                break;
            case R.id.button_dislike:
                // Like and dislike are ignored while a message plays or nothing plays.
                if (!mMediaPlayerService.isMessage() && mMediaPlayerService.getProgress() != null) {
                    MediaPlayerService.Progress progress = mMediaPlayerService.getProgress();
                    // Disliking a favourite only removes it from favourites; otherwise the track
                    // is disliked. The server receives a negative vote in both cases.
                    if (progress.isFavourite){
                        mMediaPlayerService.removeFromFavourites();
                    } else {
                        mMediaPlayerService.dislike();
                    }
                    netPostService.postLikeAsync(progress.media.fileName, false);
                    // Redraws at once from the progress read above instead of waiting for the
                    // service's next callback.
                    updateUI(progress);
                    log.debug("onClick: dislike");
                }
                break;
            case R.id.button_like:
                // Same guard as dislike; liking adds the track to favourites and posts a positive
                // vote for its file name.
                if (!mMediaPlayerService.isMessage() && mMediaPlayerService.getProgress() != null) {
                    MediaPlayerService.Progress progress = mMediaPlayerService.getProgress();
                    mMediaPlayerService.addToFavourites();
                    netPostService.postLikeAsync(progress.media.fileName, true);
                    updateUI(progress);
                    log.debug("onClick: like");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stops progress callbacks from overwriting the thumb while the user drags it.
        mUpdateSeekBar = false;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Seeks to the thumb's position, which uses the same units as the maxProgress set in
        // updateUI, then resumes automatic updates.
        mMediaPlayerService.seekTo(mSeekBar.getProgress());
        mUpdateSeekBar = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean isConnected = false;

        switch(requestCode) {
            case PLAYLIST_REQUEST_ID:
                // A cancelled picker changes nothing; data is read only on RESULT_OK.
                if (resultCode == Activity.RESULT_OK) {
                    int playlistId = data.getIntExtra("playlistId", 0);
                    String playlistName = data.getStringExtra("playlistName");
                    mChangePlaylist.setText(playlistName);
                    SharedPreferences sharedPref
                            = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    SharedPreferences.Editor editor = sharedPref.edit();
                    // With no stored id, the default of -1 makes any other id count as a change,
                    // so a first choice is always saved.
                    int defaultPlaylistId = sharedPref.getInt("playlist_id", -1);
                    if (playlistId != defaultPlaylistId){
                        editor.putInt("playlist_id", playlistId);
                        // Choosing a different playlist turns off all three filter preferences;
                        // picking the same one keeps them.
                        editor.putBoolean("pref_filter", false);
                        editor.putBoolean("pref_filter_type_check", false);
                        editor.putBoolean("pref_filter_climate_check", false);
                        editor.commit();
                    }
                    // Reloaded even when the id is unchanged, so the label and the blockFiltration
                    // flag follow the database.
                    mCurrentPlaylist = MediaDbAdapter.getDevicePlaylist(playlistId);
                    ConnectivityManager cm =
                            (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                    // Being offline only triggers a warning; the choice is already stored.
                    isConnected = activeNetwork != null &&
                            activeNetwork.isConnectedOrConnecting();
                    if(!isConnected) {
                        Toast.makeText(getActivity(), getString(R.string.offline_playlist_change_warning),
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onProgress(MediaPlayerService.Progress progress) {
        // Called by the service through the listener set in onServiceConnected; an unbound
        // fragment always shows idle.
        if(mMediaPlayerBound) {
            updateUI(progress);
        } else {
            updateUI(null);
        }
    }

    private void bindMediaPlayer() {
        Activity activity;
        // getActivity returns null while the fragment is detached, and then nothing is bound.
        if ((activity = getActivity()) != null) {
            // Flag 0 in bindService does not create the service, so the running check and the
            // explicit start in onClick decide whether playback exists. mMediaPlayerBound turns
            // true only in onServiceConnected.
            if (!mMediaPlayerBound && MediaPlayerService.isMediaPlayerServiceRunning(activity)) {
                Intent mediaPlayerService = new Intent(activity, MediaPlayerService.class);
                activity.bindService(mediaPlayerService, mMediaPlayerConnection, 0);
            }
        }
    }

    private void unbindMediaPlayer() {
        // onServiceDisconnected is not invoked for an explicit unbind, so the flag is cleared
        // here.
        if (mMediaPlayerBound) {
            getActivity().unbindService(mMediaPlayerConnection);
            mMediaPlayerBound = false;
        }
    }

    private ServiceConnection mMediaPlayerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder is cast to the service's own Binder subclass, which works for a service
            // running in this process.
            MediaPlayerService.MediaPlayerBinder binder = (MediaPlayerService.MediaPlayerBinder) service;
            mMediaPlayerService = binder.getService();
            mMediaPlayerBound = true;
            // Registering the fragment as listener starts the onProgress calls that replace the
            // idle state.
            mMediaPlayerService.bindListener(MainFragment.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Runs when the connection is lost unexpectedly; the UI falls back to idle until a new
            // bind.
            mMediaPlayerBound = false;
            updateUI(null);
        }
    };

    private static String getMinutesSeconds(int milliseconds) {
        // For 125,000 ms, seconds is 125 % 60 = 5 and minutes is 2, giving 2:05. Minutes are not
        // wrapped, so 3,725,000 ms gives 62:05.
        int seconds = (milliseconds / 1000) % 60;
        int minutes = (milliseconds / (60 * 1000));
        return String.format("%d", minutes) + ":" + String.format("%02d", seconds);
    }

    /**
     * A non-null progress draws the playing state and null draws the idle state. The block
     * preference and the current playlist then override parts of either, so their checks must stay
     * after both branches.
     */
    private void updateUI(MediaPlayerService.Progress progress) {
        if(progress != null) {
            mSeekBar.setEnabled(true);
            // Changing the playlist stays disabled while anything plays.
            mChangePlaylist.setEnabled(false);
            // Like and dislike are off while a message plays, matching the isMessage guard in
            // onClick.
            if(!progress.isMessage) {
                mChangePlaylist.setText(progress.playlistName);
                mLikeButton.setEnabled(true);
                mDislikeButton.setEnabled(true);
            } else {
                mLikeButton.setEnabled(false);
                mDislikeButton.setEnabled(false);
            }
            mNextButton.setEnabled(true);
            mFilterButton.setEnabled(false);
            mPlayButton.setImageResource(R.mipmap.ic_pause_button);
            mMuteButton.setEnabled(true);
            mGenre.setText((progress.media != null && progress.media.genre != null) ? progress.media.genre : "");
            mSeekBar.setMax(progress.maxProgress);
            // Skipped during a drag so the thumb stays where the user holds it; the time labels
            // still update.
            if(mUpdateSeekBar) {
                mSeekBar.setProgress(progress.progress);
            }
            mProgressText.setText(getMinutesSeconds(progress.progress));
            mMaxProgressText.setText(getMinutesSeconds(progress.maxProgress));
            if(progress.isFavourite) {
                mFavouriteImage.setVisibility(View.VISIBLE);
                // A favourite cannot be liked again, so like is disabled while dislike stays
                // available to remove it.
                mLikeButton.setEnabled(false);
            } else {
                mFavouriteImage.setVisibility(View.INVISIBLE);
            }
            if(progress.media != null) {
                mArtist.setText(progress.media.artist);
                mTitle.setText(progress.media.title);
            } else {
                mArtist.setText("");
                mTitle.setText("");
            }
            if(progress.isMuted) {
                mMuteButton.setImageResource(R.mipmap.ic_unmute);
            } else {
                mMuteButton.setImageResource(R.mipmap.ic_mute);
            }
        } else {
            // In the idle state only the playlist change, filter and play buttons stay usable.
            mSeekBar.setEnabled(false);
            mMuteButton.setEnabled(false);
            mNextButton.setEnabled(false);
            mLikeButton.setEnabled(false);
            mDislikeButton.setEnabled(false);
            mFilterButton.setEnabled(true);
            mChangePlaylist.setEnabled(true);
            mSeekBar.setProgress(0);
            mPlayButton.setImageResource(R.mipmap.ic_play_button);
            mGenre.setText("");
            mArtist.setText("");
            mTitle.setText("");
            mProgressText.setText("");
            mMaxProgressText.setText("");
            mFavouriteImage.setVisibility(View.INVISIBLE);
            mMuteButton.setImageResource(R.mipmap.ic_mute);

            Activity activity = getActivity();
            if (activity != null) {
                SharedPreferences sharedPreferences
                        = PreferenceManager.getDefaultSharedPreferences(activity);
                // The block flag is refreshed only here, so a preference change made during
                // playback takes effect at the next idle redraw.
                mBlockPlaylistChange = sharedPreferences.getBoolean("block_playlist_change", false);
            }
        }
        // Applied after both branches so that blocking wins over anything enabled above.
        if (mBlockPlaylistChange) {
            mChangePlaylist.setEnabled(false);
            mFilterButton.setEnabled(false);
            mLikeButton.setEnabled(false);
            mDislikeButton.setEnabled(false);
        }
        // The button's final text comes from the loaded playlist, or from the favourites string
        // when none is loaded, in both states.
        if(mCurrentPlaylist != null) {
            mChangePlaylist.setText(mCurrentPlaylist.name);
            // A playlist with blockFiltration disables the filter button even when idle.
            if (mCurrentPlaylist.blockFiltration){
                mFilterButton.setEnabled(false);
            }
        } else {
            mChangePlaylist.setText(getString(R.string.playlist_favourite));
        }

    }

    /**
     * Handles the local broadcasts registered in onResume and removed in onPause.
     */
    public class MainFragmentReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // An update reloads the stored playlist and draws the idle state; a later onProgress
            // call from a bound service redraws the playing state.
            if (action.equals("pl.fenbenex.mediasync.UPDATE_BROADCAST")) {
                Activity activity;
                if ((activity = getActivity()) != null) {
                    SharedPreferences sharedPreferences
                            = PreferenceManager.getDefaultSharedPreferences(activity);
                    int playlistId = sharedPreferences.getInt("playlist_id", 0);
                    mCurrentPlaylist = MediaDbAdapter.getDevicePlaylist(playlistId);
                    updateUI(null);
                }
            } else if (action.equals("pl.fenbenex.mediasync.STARTED_BROADCAST")) {
                // Completes the bind that onClick attempted before the service reported itself
                // running.
                bindMediaPlayer();
            }
        }
    }
}
