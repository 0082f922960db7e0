/*
 * Passes each MediaPlayer that has finished playing to TimerForegroundService.releaseAlertPlayer.
 */
package com.qualenia.resonance;

import android.media.MediaPlayer;

public final class CompletionListener implements MediaPlayer.OnCompletionListener {
    @Override
    public final void onCompletion(MediaPlayer player) {
        TimerForegroundService.releaseAlertPlayer(player);
    }
}
