/*
 * After the device finishes booting, reads the saved timer list from the timer_engine preferences
 * and either restarts TimerForegroundService or deletes that list. One timer that is still running
 * is enough to restart the service. Otherwise the stored list is removed, and that includes an
 * empty array or JSON that fails to parse.
 */
package com.qualenia.resonance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BootReceiver extends BroadcastReceiver {

    private static final String PREFS_NAME = "timer_engine";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {

            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // A null value means nothing was ever saved, so there is nothing to restart and
            // nothing to clean up.
            String timersJson = prefs.getString("timers", null);

            if (timersJson == null) {
                return;
            }

            // Check if there are any active timers
            long now = System.currentTimeMillis();
            boolean hasActiveTimer = false;

            try {
                JSONArray arr = new JSONArray(timersJson);
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = arr.getJSONObject(i);
                    int dur = obj.getInt("dur");
                    // The start time is in epoch milliseconds and is read from startEpoch, then
                    // from start. If neither key is present it is 0, which makes the elapsed time
                    // huge, so the entry is normally treated as finished.
                    long startEpoch = obj.has("startEpoch") ? obj.getLong("startEpoch") :
                                     (obj.has("start") ? obj.getLong("start") : 0);
                    // The value is converted to whole seconds so it can be compared with dur. For
                    // example, a start 10,000 ms ago gives elapsed 10, and with dur 30 the timer
                    // counts as active.
                    int elapsed = (int) ((now - startEpoch) / 1000);
                    if (elapsed < dur) {
                        hasActiveTimer = true;
                        break;
                    }
                }
            } catch (Exception e) {
                // Unreadable timer data is treated as stale
                hasActiveTimer = false;
            }

            if (hasActiveTimer) {
                // Restart the service
                Intent serviceIntent = new Intent(context, TimerForegroundService.class);
                context.startForegroundService(serviceIntent);
            } else {
                // No active timers, clean up stale data
                prefs.edit().remove("timers").apply();
            }
        }
    }
}
