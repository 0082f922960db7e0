package com.qualenia.resonance;

import android.media.MediaPlayer;

public final class PreparedListener implements MediaPlayer.OnPreparedListener {
    @Override
    public final void onPrepared(MediaPlayer player) {
        // Passes the prepared player straight on to a static handler on TimerForegroundService.
        TimerForegroundService.startAlertPlayer(player);
    }
}
