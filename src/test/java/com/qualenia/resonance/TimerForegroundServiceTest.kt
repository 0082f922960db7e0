/*
 * Robolectric tests of TimerForegroundService driven through ServiceController. Each test starts
 * timers with intents, moves the main looper's clock forward and waits for the background tick
 * loop. It then checks the maps, the saved JSON, notifications, alarms, the alert player and the
 * overlay window. _timerState lives in the companion and outlasts each service, so every test
 * resets it and destroys the services it built.
 */
package com.qualenia.resonance

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.WindowManager
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class TimerForegroundServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val controllers = mutableListOf<ServiceController<TimerForegroundService>>()
    private val prefs get() = app.getSharedPreferences("timer_engine", Context.MODE_PRIVATE)
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    @After
    fun stopServices() {
        controllers.forEach { it.destroy() }
        TimerForegroundService._timerState.value = emptyList()
    }

    private fun startIntent(id: Int, name: String, seconds: Int) =
        Intent(app, TimerForegroundService::class.java).setAction(TimerForegroundService.ACTION_START)
            .putExtra(TimerForegroundService.EXTRA_TIMER_ID, id)
            .putExtra(TimerForegroundService.EXTRA_EXERCISE_NAME, name)
            .putExtra(TimerForegroundService.EXTRA_DURATION_SECONDS, seconds)

    /**
     * create before startCommand matches a real start, so channels and the overlay collector exist
     * before the intent is handled.
     */
    private fun startService(intent: Intent) =
        Robolectric.buildService(TimerForegroundService::class.java, intent).create().startCommand(0, 1)
            .also { controllers += it }

    /** The tick loop waits in real time off the main thread; its main-thread steps run when the looper idles. */
    private fun waitFor(condition: () -> Boolean) {
        // Polls up to 500 times at 20 ms, about 10 s, before failing.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("condition not reached")
    }

    /**
     * Moves Robolectric's clock ahead and runs main-thread work that falls due in that span; the
     * background loop still needs waitFor.
     */
    private fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Timer ids from the saved JSON, in saved order.
     */
    private fun savedIds() = JSONArray(prefs.getString("timers", null)).let { arr -> (0 until arr.length()).map { arr.getJSONObject(it).getInt("id") } }

    @Test
    fun startedTimersRunAreSavedAndShown() {
        val controller = startService(startIntent(1, "Squats", 90))
        // A second start on the same instance adds timer 2 beside timer 1.
        controller.withIntent(startIntent(2, "Plank", 30)).startCommand(0, 2)
        val service = controller.get()

        assertEquals(setOf(1, 2), service.activeTimers.keys)
        assertEquals(setOf(1, 2), TimerForegroundService._timerState.value.map { it.timerId }.toSet())
        assertEquals(service.activeTimers[2]!!.timerId, service.timerConfigs[2]!!.timerId)
        val saved = JSONArray(prefs.getString("timers", null)).getJSONObject(0)
        listOf("id", "name", "start", "startEpoch", "dur").forEach { assertTrue(it, saved.has(it)) }

        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(R.drawable.ic_stat_resonance, notification.smallIcon.resId)
        // Plank's 30 s ends before Squats' 90 s, so Plank is named first and its end becomes the
        // notification time.
        assertEquals("Plank, Squats", notification.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(notification.extras.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN))
        assertEquals(service.activeTimers[2]!!.endEpochMillis, notification.`when`)

        // The same id again replaces that timer.
        controller.withIntent(startIntent(1, "Lunges", 60)).startCommand(0, 3)
        // Still two timers, because id 1 was overwritten rather than added.
        assertEquals(2, service.activeTimers.size)
        assertEquals("Lunges", service.activeTimers[1]!!.exerciseName)
    }

    @Test
    fun fmtTimeShowsMinutesAndSeconds() {
        assertEquals("0:09", TimerForegroundService.fmtTime(9))
        assertEquals("61:05", TimerForegroundService.fmtTime(3665))
        assertEquals("0:00", TimerForegroundService.fmtTime(-3))
    }

    @Test
    fun timersCountDownExpireInOrderAndStopTheService() {
        val alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        // MediaInfo(100, 0) gives the alarm sound a 100 ms length and no preparation delay, so
        // ShadowMediaPlayer can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, alarmSound), ShadowMediaPlayer.MediaInfo(100, 0))
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        val controller = startService(startIntent(1, "Squats", 5))
        controller.withIntent(startIntent(2, "Plank", 60)).startCommand(0, 2)
        val service = controller.get()
        // The alarm is armed at the end of the 5 s timer, the earlier of the two.
        assertEquals(service.activeTimers[1]!!.endEpochMillis, alarms.peekNextScheduledAlarm()!!.triggerAtTime)

        advance(6)
        // Expiry has removed timer 1, started one alert player and saved only timer 2.
        waitFor { 1 !in service.activeTimers && players.isNotEmpty() && savedIds() == listOf(2) }
        // Alert id 1001 is 1000 plus timer 1, and id 1 is the ongoing notification, which now
        // names only Plank.
        assertEquals("Squats", notifications.getNotification(1001).extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Plank", notifications.getNotification(1).extras.getString(Notification.EXTRA_TITLE))
        assertEquals(service.activeTimers[2]!!.endEpochMillis, alarms.peekNextScheduledAlarm()!!.triggerAtTime)
        // One more second lets the 100 ms sound finish, and the completion listener's release
        // leaves the player in END.
        advance(1)
        assertEquals(ShadowMediaPlayer.State.END, players.single().state)

        advance(60)
        // After the last timer ends, the service stops itself and drops its notification, and the
        // saved list and alarm are cleared.
        waitFor { shadowOf(service).isStoppedBySelf }
        assertTrue(shadowOf(service).isForegroundStopped)
        assertEquals("[]", prefs.getString("timers", null))
        assertNull(alarms.peekNextScheduledAlarm())
        assertTrue(TimerForegroundService._timerState.value.isEmpty())
    }

    @Test
    fun mediaErrorReleasesThePlayer() {
        val player = MediaPlayer()
        // true marks the error as handled, with the player already released.
        assertTrue(ErrorListener().onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0))
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
    }

    @Test
    fun expiryAlarmRestartsTheServiceWhichExpiresTheDueTimer() {
        // Destroying right after the start leaves the alarm armed with no service running.
        startService(startIntent(1, "Squats", 5)).destroy()
        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        val alarmIntent = shadowOf(alarm.operation).savedIntent
        assertTrue(shadowOf(alarm.operation).isForegroundService)
        // No action, so the restarted service takes the restore branch.
        assertNull(alarmIntent.action)

        // Past the 5 s end, so the restored timer is already due.
        advance(6)
        val service = startService(alarmIntent).get()
        waitFor { shadowOf(service).isStoppedBySelf }
        assertEquals("Squats", notifications.getNotification(1001).extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun recreatedServiceRestoresSavedTimers() {
        val first = startService(startIntent(1, "Squats", 120))
        val saved = first.get().activeTimers[1]
        first.destroy()

        val service = startService(Intent(app, TimerForegroundService::class.java)).get()
        // Same boot, so no rebase happens and the restored entry equals the saved one.
        assertEquals(saved, service.activeTimers[1])
        assertEquals(listOf(1), TimerForegroundService._timerState.value.map { it.timerId })
    }

    @Test
    fun startWithNothingSavedStopsTheService() {
        val service = startService(Intent(app, TimerForegroundService::class.java)).get()
        // Nothing is saved and the intent has no start action, so the service stops at once.
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun overlayShowsOneRowPerTimerAndGoesWithTheService() {
        // Grants the draw-over-apps permission that refreshOverlay checks.
        ShadowSettings.setCanDrawOverlays(true)
        val controller = startService(startIntent(1, "Squats", 5))
        controller.withIntent(startIntent(2, "Plank", 60)).startCommand(0, 2)
        val windows = shadowOf(app.getSystemService(WindowManager::class.java)) as ShadowWindowManagerImpl
        // The overlay is added by a task posted to the main looper.
        waitFor { windows.views.isNotEmpty() }
        val view = windows.views.single() as FloatingTimerView
        val params = view.layoutParams as WindowManager.LayoutParams
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params.type)
        assertEquals(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, params.flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        val density = app.resources.displayMetrics.density
        fun rows(): Int {
            view.measure(0, 0)
            assertTrue(view.measuredWidth >= (100 * density).toInt() && view.measuredWidth <= (300 * density).toInt())
            // Counts rows from the measured height, assuming 16 dp of padding and 56 dp per row; a
            // 128 dp view gives (128 - 16) / 56 = 2.
            return ((view.measuredHeight - 16 * density) / (56 * density)).toInt()
        }
        assertEquals(2, rows())

        advance(6)
        // After 6 s the 5 s timer has ended, leaving one row.
        waitFor { rows() == 1 }
        advance(60)
        // With no timers left the view hides but stays attached until the service is destroyed.
        waitFor { view.visibility == View.GONE }
        controller.destroy()
        // onDestroy removed the window.
        assertTrue(windows.views.isEmpty())
    }

    @Test
    fun noOverlayWithoutPermission() {
        // The overlay permission is not granted here, so no window appears even after posted tasks
        // run.
        startService(startIntent(1, "Squats", 60))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue((shadowOf(app.getSystemService(WindowManager::class.java)) as ShadowWindowManagerImpl).views.isEmpty())
    }

    @Test
    fun serviceTaskZeroRefreshesTheNotification() {
        val service = startService(startIntent(1, "Squats", 60)).get()
        // Added straight to the map without a start intent; ServiceTask 0 rebuilds the
        // notification from the map, with Plank's 30 s ending before Squats' 60 s.
        service.activeTimers[2] = TimerInfo(2, "Plank", SystemClock.elapsedRealtime(), System.currentTimeMillis(), 30)
        ServiceTask(service, 0).run()
        assertEquals("Plank, Squats", notifications.getNotification(1).extras.getString(Notification.EXTRA_TITLE))
    }
}
