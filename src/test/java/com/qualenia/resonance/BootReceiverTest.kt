/*
 * Robolectric tests of the boot path. They check that BootReceiver reads the preferences the
 * service writes and starts TimerForegroundService when a saved timer is unfinished. When the
 * saved timers are finished or unreadable, it clears them and starts nothing, and other broadcasts
 * leave them untouched.
 */
package com.qualenia.resonance

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("timer_engine", Context.MODE_PRIVATE)
    private val boot = Intent(Intent.ACTION_BOOT_COMPLETED)

    /**
     * commit writes synchronously, so the receiver sees the new list.
     */
    private fun save(json: String) = prefs.edit().putString("timers", json).commit()

    @Test
    fun bootRestartsTheServiceWhichRunsTheUnfinishedTimer() {
        // Saved before the reboot: its elapsed start lies ahead of the new clock, it began 30 s ago.
        save("""[{"id":4,"name":"Plank","start":${SystemClock.elapsedRealtime() + 3_600_000},
            "startEpoch":${System.currentTimeMillis() - 30_000},"dur":120}]""")
        BootReceiver().onReceive(app, boot)

        val started = shadowOf(app).nextStartedService
        assertEquals(TimerForegroundService::class.java.name, started.component!!.className)
        // Starting with the receiver's intent sends the service down its restore branch.
        val controller = Robolectric.buildService(TimerForegroundService::class.java, started).create().startCommand(0, 1)
        try {
            // The saved start lies ahead of the clock, so restore rebases on the epoch start, and
            // 120 s minus the 30 s already passed leaves 90.
            assertEquals(90, controller.get().activeTimers[4]!!.remainingSeconds())
        } finally {
            controller.destroy()
        }
    }

    @Test
    fun bootDropsFinishedOrUnreadableTimersAndOtherBroadcastsChangeNothing() {
        // It started 200 s ago with 120 s to run, so it ended 80 s before the boot.
        save("""[{"id":4,"name":"Plank","startEpoch":${System.currentTimeMillis() - 200_000},"dur":120}]""")
        BootReceiver().onReceive(app, Intent(Intent.ACTION_SCREEN_ON))
        assertFalse(prefs.getString("timers", null).isNullOrEmpty())

        BootReceiver().onReceive(app, boot)
        // The receiver removed the key rather than saving an empty list.
        assertNull(prefs.getString("timers", null))
        save("not json")
        BootReceiver().onReceive(app, boot)
        assertNull(prefs.getString("timers", null))
        // None of these broadcasts started the service.
        assertNull(shadowOf(app).nextStartedService)
    }
}
