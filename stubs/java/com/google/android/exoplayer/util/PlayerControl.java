// Stand-in for ExoPlayer r1 (not served): a simulated audio timeline, no sound.
package com.google.android.exoplayer.util;

import com.google.android.exoplayer.ExoPlayer;

public class PlayerControl {

    private final ExoPlayer player;

    public PlayerControl(ExoPlayer player) {
        this.player = player;
    }

    public void start() {
        player.setPlayWhenReady(true);
    }

    public void pause() {
        player.setPlayWhenReady(false);
    }

    public boolean isPlaying() {
        return player.getPlayWhenReady();
    }

    public void seekTo(int timeMillis) {
        long position = timeMillis;
        long duration = player.getDuration();
        // With an unknown duration this stub seeks to timeMillis as given, whereas ExoPlayer's
        // PlayerControl seeks to 0.
        if (duration != ExoPlayer.UNKNOWN_TIME) {
            position = Math.min(Math.max(0, position), duration);
        }
        player.seekTo(position);
    }
}
