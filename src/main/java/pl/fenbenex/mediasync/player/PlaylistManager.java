/*
 * Decides which media file id the player gets next from a schedule. The main playlist holds the
 * locally present files, shuffled, and media-layer files are inserted into it every few tracks.
 * Sequential message layers are injected after a set number of main tracks, while clock() offers
 * once-play and delay messages on minute boundaries. The caller drives clock() every tick and asks
 * for tracks through nextTrack() or checkNextTrack(), and both give -1 when nothing is due. The
 * playlist is rebuilt when it runs out or when the set of date-valid media layers changes.
 */
package pl.fenbenex.mediasync.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.fenbenex.mediasync.db.MediaDbAdapter;
import pl.fenbenex.mediasync.models.MediaLayer;
import pl.fenbenex.mediasync.models.MessageLayer;
import pl.fenbenex.mediasync.models.PlaylistType;
import pl.fenbenex.mediasync.models.Schedule;
import pl.fenbenex.mediasync.services.MediaPlayerService;

public class PlaylistManager {

	/**
	 * Tick period in milliseconds, which the minute count below depends on.
	 */
	public static final int clockDelay = 250;

	private static final int minuteTicks = 240; // 240 ticks x 0.250sec

	private Logger log = LoggerFactory.getLogger(PlaylistManager.class);
	/**
	 * Ticks since the last minute boundary, kept between 0 and 239 by clock().
	 */
	private int mTicks;
	/**
	 * Minutes counted by clock(), compared against each delay container's minute of last play.
	 */
	private int mMinute;
	/**
	 * Number of times the main playlist was reached in getNextTrack(); sequential containers
	 * measure their interval against it.
	 */
	private int mHistory;
	/**
	 * Index of the next mPlaylist entry to return; every rebuild resets it to 0.
	 */
	private int mPlaylistPosition;
	/**
	 * Track computed by checkNextTrack() and not yet consumed, or -1 for none.
	 */
	private int mBufforedNextTrack;
	/**
	 * Default playlist ids as passed in; dislike() removes from this list and the next rebuild
	 * reflects it.
	 */
	private List<Integer> mMainPlaylist;
	private Schedule mSchedule;
	private MediaPlayerService mParentService;
	/**
	 * For EMPTY the playlist is built from media layers only and isEmpty() checks mPlaylist
	 * instead of mMainPlaylist.
	 */
	private PlaylistType mMainPlaylistType;

	private List<Integer> mPlaylist;
	private Map<Integer, DelayPlaylistContainer> mDelayPlaylists;
	private Map<Integer, SequentialPlaylistContainer> mSequentialPlaylists;
	/**
	 * Date-valid media layers at the last rebuild, in schedule order.
	 */
	private List<MediaLayer> activeMediaLayers;
	/**
	 * Once-play messages, returned at every minute boundary while their date check passes.
	 */
	private List<MessageLayer> mSingleMessages;

	/**
	 * Per layer, the index in its file list where the next insertion resumes.
	 */
	private Map<MediaLayer, Integer> mediaLayerHistory;

	public PlaylistManager(Schedule schedule, List<Integer> mainPlaylist,
			MediaPlayerService parentService) {

		mTicks = 0;
		mMinute = 0;
		mHistory = 0;
		mPlaylistPosition = 0;
		mBufforedNextTrack = -1;
		mDelayPlaylists = new HashMap<Integer, PlaylistManager.DelayPlaylistContainer>();
		mSequentialPlaylists = new HashMap<Integer, PlaylistManager.SequentialPlaylistContainer>();
		activeMediaLayers = new ArrayList<MediaLayer>();
		mSingleMessages = new ArrayList<MessageLayer>();
		mediaLayerHistory = new HashMap<MediaLayer, Integer>();

		mMainPlaylist = mainPlaylist;
		mSchedule = schedule;
		mParentService = parentService;
		mMainPlaylistType = MediaDbAdapter.getPlaylistType(this.mSchedule.defaultPlaylist);

		// A nonzero track interval takes precedence over a minute interval, which takes precedence
		// over oncePlay; a message layer with none of these is dropped.
		for (MessageLayer messageLayer : this.mSchedule.messageLayer) {
			if (messageLayer.howOftenMedia != 0) {
				// Layers with the same interval share one container, which rotates among them.
				if (!this.mSequentialPlaylists.containsKey(messageLayer.howOftenMedia)) {
					this.mSequentialPlaylists.put(messageLayer.howOftenMedia,
							new SequentialPlaylistContainer(messageLayer.howOftenMedia));
				}
				this.mSequentialPlaylists.get(messageLayer.howOftenMedia).add(
						new SequentialPlaylist(messageLayer, this.mParentService));
			} else if (messageLayer.howOftenMinutes != 0) {
				if (!this.mDelayPlaylists.containsKey(messageLayer.howOftenMinutes)) {
					this.mDelayPlaylists.put(messageLayer.howOftenMinutes,
							new DelayPlaylistContainer(messageLayer.howOftenMinutes));
				}
				this.mDelayPlaylists.get(messageLayer.howOftenMinutes).add(
						new DelayPlaylist(messageLayer));
			} else if (messageLayer.oncePlay) {
				this.mSingleMessages.add(messageLayer);
			}
		}

		this.generatePlaylist();
	}

	/**
	 * Reorders playlist in place so ids absent from history come first, each group shuffled with
	 * the same Random; e.g. [1,2,3,4] with history [2] gives 1, 3 and 4 in some order followed by
	 * 2.
	 */
	public static void shufflePlaylist(List<Integer> playlist, List<Integer> history) {

		UUID uuid = UUID.randomUUID();
		Random r = new Random(uuid.hashCode());

		List<Integer> playedTracks = new ArrayList<Integer>();
		List<Integer> notPlayedTracks = new ArrayList<Integer>();

		for (int i = 0; i < playlist.size(); i++) {
			int trackId = playlist.get(i);
			if (history.contains(trackId)) {
				playedTracks.add(trackId);
			} else {
				notPlayedTracks.add(trackId);
			}
		}

		Collections.shuffle(playedTracks, r);
		Collections.shuffle(notPlayedTracks, r);

		notPlayedTracks.addAll(playedTracks);

		playlist.clear();
		playlist.addAll(notPlayedTracks);
	}

	/**
	 * For a non-EMPTY type with an empty main list this returns early and leaves mPlaylist and the
	 * position unchanged.
	 */
	private void generatePlaylist() {
		
		if (this.mMainPlaylistType == PlaylistType.EMPTY) {
			this.generatePlaylistEmptyType();
		} else {

			this.log.debug("PlaylistManager: generatePlaylist");

			if (isEmpty()) {
				return;
			}

			this.mPlaylist = new ArrayList<Integer>();
			// Holds every main id, present or not, so layer files already in the main playlist are
			// not inserted again.
			HashSet<Integer> playlistSet = new HashSet<Integer>();

			// Add only files that exist locally
			for (int id : this.mMainPlaylist) {
				playlistSet.add(id);
				if (this.mParentService.fileExists(id)) {
					this.mPlaylist.add(id);
				}
			}

			// Shuffling with history
			int historySize = this.mPlaylist.size() / 2; // half of playlist
			shufflePlaylist(this.mPlaylist, MediaDbAdapter.getLatelyPlayedIds(historySize));

			this.activeMediaLayers.clear();

			// Merge with layers
			for (MediaLayer mediaLayer : this.mSchedule.mediaLayer) {

				if (mediaLayer.validateDate()) {

					// A filtered copy is inserted so the schedule's layer list is not changed; the
					// original goes into activeMediaLayers so the comparison in getNextTrack sees
					// the same objects.
					MediaLayer layer = new MediaLayer();
					layer.fileId = new ArrayList<Integer>();
					layer.howOftenMedia = mediaLayer.howOftenMedia;

					for (int fileId : mediaLayer.fileId) {
						if (!playlistSet.contains(fileId)) {
							layer.fileId.add(fileId);
						}
					}

					if (mediaLayer.randomPlay) {
						Collections.shuffle(layer.fileId);
					}

					insertLayerToPlaylist(layer);
					this.activeMediaLayers.add(mediaLayer);
				}
			}

			this.mPlaylistPosition = 0;

		}

	}

	/**
	 * The first date-valid layer with files becomes the base, repeated in whole rounds until it
	 * has at least 100 entries (3 files give 102); later valid layers are inserted into it. Random
	 * layers are shuffled in the schedule's own lists.
	 */
	private void generatePlaylistEmptyType() {

		this.log.debug("generatePlaylistEmptyType");

		// Build the playlist from media layers only
		this.mPlaylist = new LinkedList<Integer>();
		this.activeMediaLayers.clear();

		for (MediaLayer mediaLayer : this.mSchedule.mediaLayer) {

			if (mediaLayer.validateDate()) {
				if (mediaLayer.randomPlay) {
					Collections.shuffle(mediaLayer.fileId);
				}

				if (this.mPlaylist.isEmpty() && !mediaLayer.fileId.isEmpty()) {
					while (this.mPlaylist.size() < 100) {
						for (int id : mediaLayer.fileId) {
							this.mPlaylist.add(id);
						}
					}
				} else {
					insertLayerToPlaylist(mediaLayer);
				}
				this.activeMediaLayers.add(mediaLayer);
			}
		}

		this.mPlaylistPosition = 0;
	}
	
	/**
	 * Inserts one layer file after every howOftenMedia tracks, bounded by the growing size; with 2
	 * and [a,b,c,d,e,f] inserts land at 2, 5 and 8, giving [a,b,X,c,d,Y,e,f,Z]. An id not present
	 * locally is skipped without moving the slot.
	 */
	private void insertLayerToPlaylist(MediaLayer mediaLayer) {
		// The loop advances the slot only for a present file, so a layer with none is skipped
		// entirely.
		boolean noFiles = true;
		for (int fileId : mediaLayer.fileId) {
			if (this.mParentService.fileExists(fileId)) {
				noFiles = false;
				break;
			}
		}
		
		if (!noFiles) {
			
			int layerPosition = 0;
			int playlistPosition = -1;
			
			if (this.mediaLayerHistory.containsKey(mediaLayer)) {
				layerPosition = this.mediaLayerHistory.get(mediaLayer);				
			}
			while (mediaLayer.howOftenMedia + playlistPosition < this.mPlaylist.size()) {				
				int fileId = mediaLayer.fileId.get(layerPosition);
				if (this.mParentService.fileExists(fileId)) {
					playlistPosition += mediaLayer.howOftenMedia + 1;
					this.mPlaylist.add(playlistPosition, fileId);
				}
				layerPosition++;
				if (layerPosition >= mediaLayer.fileId.size()) {
					layerPosition = 0;
				}
			}
			this.mediaLayerHistory.put(mediaLayer, layerPosition);
		}
	}

	/**
	 * Counts ticks even when empty; on each 240th tick it advances the minute and returns the
	 * first date-valid once-play message, else the first due delay track, else -1.
	 */
	public int clock() {

		this.mTicks++;

		if (isEmpty()) {
			return -1;
		}

		if (this.mTicks >= minuteTicks) {
			this.mTicks = 0;
			this.mMinute++;

			for (MessageLayer messageLayer : this.mSingleMessages) {
				if (messageLayer.validateDate()) {
					return messageLayer.fileId;
				}
			}

			int nextTrack;

			// HashMap order, so which interval goes first when two are due is not fixed; the other
			// stays due and is tried at the next minute.
			for (Map.Entry<Integer, DelayPlaylistContainer> v : this.mDelayPlaylists.entrySet()) {
				nextTrack = v.getValue().nextTrack(this.mMinute);
				if (nextTrack != -1) {
					return nextTrack;
				}
			}
		}

		return -1;
	}

	/**
	 * Repeated calls return the same id until nextTrack() consumes it; a -1 result is not buffered
	 * and is computed again.
	 */
	public int checkNextTrack() {
		if (this.mBufforedNextTrack == -1) {
			this.mBufforedNextTrack = this.getNextTrack();
		}
		return this.mBufforedNextTrack;
	}

	public int nextTrack() {

		int ret;

		if (this.mBufforedNextTrack != -1) {
			ret = this.mBufforedNextTrack;
			this.mBufforedNextTrack = -1;
		} else {
			ret = this.getNextTrack();
		}

		return ret;
	}

	private int getNextTrack() {

		if (this.isEmpty()) {
			return -1;
		}

		// Check active layers
		List<MediaLayer> activeNow = new ArrayList<MediaLayer>();
		for (MediaLayer mediaLayer : this.mSchedule.mediaLayer) {
			if (mediaLayer.validateDate()) {
				activeNow.add(mediaLayer);
			}
		}
		// List equality is ordered and element-wise, so any layer entering or leaving its date
		// window triggers a reshuffled rebuild from position 0.
		if (!activeNow.equals(this.activeMediaLayers)) {

			this.log.debug("nextTrack: Change in media layers validity.");

			this.generatePlaylist();
			if (this.isEmpty()) {
				return -1;
			}
		}

		// Check sequential playlists
		int nextTrack;

		for (Map.Entry<Integer, SequentialPlaylistContainer> v : this.mSequentialPlaylists.entrySet()) {
			nextTrack = v.getValue().nextTrack(this.mHistory);
			if (nextTrack != -1) {
				return nextTrack;
			}
		}

		// Reached only when no sequential track was returned, which spaces sequential tracks by
		// main-playlist picks.
		this.mHistory++;

		// An exhausted playlist is rebuilt, which reshuffles it and resets the position to 0. With
		// no local file left the rebuilt playlist is empty and there is no track.
		if (this.mPlaylistPosition >= this.mPlaylist.size()) {
			this.generatePlaylist();
			if (this.mPlaylist.isEmpty()) {
				return -1;
			}
		}

		return this.mPlaylist.get(this.mPlaylistPosition++);
	}

	public int getPlaylistSize() {
		return this.mPlaylist.size();
	}

	public void dislike(int playingId) {
		// Integer.valueOf makes remove drop the first element equal to the id instead of the
		// element at that index.
		this.mMainPlaylist.remove(Integer.valueOf(playingId));
	}

	public boolean isEmpty() {
		return (this.mMainPlaylistType == PlaylistType.EMPTY) ? this.mPlaylist.isEmpty()
				: this.mMainPlaylist.isEmpty();
	}

	public List<Integer> getmPlaylist() {
		return this.mPlaylist;
	}

	private class DelayPlaylistContainer {

		private int mPosition = 0;
		private int mMinute = 0;
		private List<DelayPlaylist> mDelayPlaylists = new ArrayList<DelayPlaylist>();
		private int mHowOften;

		public DelayPlaylistContainer(int howOften) {
			this.mHowOften = howOften;
		}

		public void add(DelayPlaylist delayPlaylist) {
			if (delayPlaylist.howOftenMinutes == this.mHowOften) {
				this.mDelayPlaylists.add(delayPlaylist);
			}
		}

		/**
		 * Returns -1 until minute reaches the last play plus the interval; with 5 and a last play
		 * at 0 the first try is minute 5. Each list is then tried once from mPosition; only a
		 * success records the minute, so a fruitless try repeats next minute.
		 */
		public int nextTrack(int minute) {

			if (this.mDelayPlaylists.isEmpty() || this.mMinute + this.mHowOften > minute) {
				return -1;
			}

			int nextTrack = -1;
			for (int i = 0; i < this.mDelayPlaylists.size(); i++) {
				if (this.mPosition >= this.mDelayPlaylists.size()) {
					this.mPosition = 0;
				}
				nextTrack = this.mDelayPlaylists.get(this.mPosition).nextTrack();

				if (nextTrack != -1) {
					this.mMinute = minute;
					this.mPosition++;
					return nextTrack;
				}

				this.mPosition++;
			}

			return nextTrack;
		}

	}

	private class SequentialPlaylistContainer {

		private int mPosition = 0;
		private int mHistory = 0;
		private List<SequentialPlaylist> mSequentialPlaylists = new ArrayList<SequentialPlaylist>();
		private int mHowOften;

		public SequentialPlaylistContainer(int howOften) {
			this.mHowOften = howOften;
		}

		public void add(SequentialPlaylist sequentialPlaylist) {
			if (sequentialPlaylist.howOftenMedia == this.mHowOften) {
				this.mSequentialPlaylists.add(sequentialPlaylist);
			}
		}

		/**
		 * With interval 3, history 3 yields a track; mHistory does not advance on that call, so
		 * the next call again sees 3 and gets -1, and main tracks follow until history 6.
		 */
		public int nextTrack(int history) {

			if (this.mSequentialPlaylists.isEmpty() || this.mHistory + this.mHowOften > history) {
				return -1;
			}

			int nextTrack = -1;
			for (int i = 0; i < this.mSequentialPlaylists.size(); i++) {
				if (this.mPosition >= this.mSequentialPlaylists.size()) {
					this.mPosition = 0;
				}
				nextTrack = this.mSequentialPlaylists.get(this.mPosition).nextTrack();

				if (nextTrack != -1) {
					this.mHistory = history;
					this.mPosition++;
					return nextTrack;
				}

				this.mPosition++;
			}

			return nextTrack;
		}

	}

}
