/*
 * Forwards MediaPlayer errors and their what and extra codes to TimerForegroundService; its
 * boolean result tells MediaPlayer whether the error was handled.
 */
package com.qualenia.resonance;

import android.media.MediaPlayer;

public final class ErrorListener implements MediaPlayer.OnErrorListener {
    @Override
    public final boolean onError(MediaPlayer player, int what, int extra) {
        return TimerForegroundService.releaseFailedAlertPlayer(player, what, extra);
    }
}
