/*
 * Cycles through a layer's file ids one per call, skipping files not present locally, and gives -1
 * outside the date window or when a full pass finds none.
 */
package pl.fenbenex.mediasync.player;

import java.util.ArrayList;
import java.util.Collections;

import pl.fenbenex.mediasync.models.MediaLayer;
import pl.fenbenex.mediasync.models.MessageLayer;
import pl.fenbenex.mediasync.services.MediaPlayerService;

public class SequentialPlaylist extends MediaLayer {

	private int mPosition;
	private MediaPlayerService mParentService;

	/**
	 * Shares the layer's fileId list, so this shuffle also reorders the source layer's list.
	 */
	public SequentialPlaylist(MediaLayer mediaLayer, MediaPlayerService parentService) {
		this.mPosition = 0;
		this.fileId = mediaLayer.fileId;
		this.startDate = mediaLayer.startDate;
		this.endDate = mediaLayer.endDate;
		this.startTime = mediaLayer.startTime;
		this.endTime = mediaLayer.endTime;
		this.randomPlay = mediaLayer.randomPlay;
		this.howOftenMedia = mediaLayer.howOftenMedia;

		if (this.randomPlay) {
			Collections.shuffle(this.fileId);
		}

		this.mParentService = parentService;
	}

	/**
	 * A message becomes a one-file list that is never shuffled.
	 */
	public SequentialPlaylist(MessageLayer messageLayer, MediaPlayerService parentService) {
		this.mPosition = 0;
		this.fileId = new ArrayList<Integer>();
		this.fileId.add(messageLayer.fileId);
		this.startDate = messageLayer.startDate;
		this.endDate = messageLayer.endDate;
		this.startTime = messageLayer.startTime;
		this.endTime = messageLayer.endTime;
		this.randomPlay = false;
		this.howOftenMedia = messageLayer.howOftenMedia;
		this.mParentService = parentService;
	}

	public int nextTrack() {
		
		if (this.validateDate()) {
			int nextTrack;
			// At most one pass; with [7,8,9] at position 2 and 9 missing, 9 is skipped, the
			// position wraps to 0 (reshuffling for random layers) and 7 is returned.
			for (int i = 0; i < this.fileId.size(); i++) {
				if (this.mPosition >= this.fileId.size()) {
					if (this.randomPlay) {
						Collections.shuffle(this.fileId);
					}
					this.mPosition = 0;
				}
				nextTrack = this.fileId.get(this.mPosition++);

				if (this.mParentService.fileExists(nextTrack)) {
					return nextTrack;
				}

			}
		}
		return -1;
	}

}
