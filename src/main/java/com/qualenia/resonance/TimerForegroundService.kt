/*
 * Runs exercise countdowns as a foreground service. A start intent adds or replaces one timer in
 * activeTimers, and any other start reloads the saved list from preferences. Every start then
 * publishes the list to the companion _timerState, saves it, arms one exact alarm at the earliest
 * end and makes sure a single tick loop is running. That loop runs on a background dispatcher and
 * shares the concurrent maps with the main thread. Work that touches views or the media player is
 * posted to the main looper as ServiceTask ids.
 */
package com.qualenia.resonance

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.PixelFormat
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Handler
import android.os.IBinder
import android.os.SystemClock
import android.provider.Settings
import android.view.WindowManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/**
 * Foreground service that counts down exercise timers, alerts when one ends, shows them in an
 * ongoing notification and a floating overlay, and saves them so they survive restarts and reboots.
 */
class TimerForegroundService : Service() {
    /**
     * Running timers keyed by timer id. It is concurrent because the map is handed to the tick
     * loop's background coroutine while starts arrive on the main thread.
     */
    val activeTimers: MutableMap<Int, TimerInfo> = ConcurrentHashMap()
    /**
     * Rebuilt on every start with one entry per running timer, and every entry holds the same
     * tick-loop job.
     */
    val timerConfigs: MutableMap<Int, TimerJob> = ConcurrentHashMap()
    @Volatile var lastPersistTime = 0L

    /**
     * SupervisorJob keeps the overlay collector and the tick loop independent, so one failing does
     * not cancel the other; the scope is cancelled only in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var tickJob: Job? = null
    /**
     * Created at most once, on the main thread, and removed only in onDestroy.
     */
    private var overlay: FloatingTimerView? = null
    /**
     * Lazy, so system services are looked up only after the service context is attached.
     */
    private val notificationManager by lazy { getSystemService(NOTIFICATION_SERVICE) as NotificationManager }
    private val alarmManager by lazy { getSystemService(ALARM_SERVICE) as AlarmManager }
    private val windowManager by lazy { getSystemService(WINDOW_SERVICE) as WindowManager }
    private val prefs by lazy { getSharedPreferences(PREFS_NAME, MODE_PRIVATE) }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Ongoing countdowns use a low-importance channel so the updating notification stays
        // quiet, while expiry alerts go on a separate high-importance channel.
        notificationManager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Running timers", NotificationManager.IMPORTANCE_LOW))
        notificationManager.createNotificationChannel(
            NotificationChannel(ALERT_CHANNEL_ID, "Timer alerts", NotificationManager.IMPORTANCE_HIGH))
        // The overlay follows the timer list, which the tick loop changes off the main thread.
        scope.launch { _timerState.collect { Handler(mainLooper).post(ServiceTask(this@TimerForegroundService, 2)) } }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Any intent other than a start, including the null intent of a sticky restart or the
        // action-less expiry alarm, takes the restore branch.
        if (intent?.action == ACTION_START) {
            // Missing extras fall back to id 0, an empty name and zero seconds.
            val id = intent.getIntExtra(EXTRA_TIMER_ID, 0)
            activeTimers[id] = TimerInfo(id, intent.getStringExtra(EXTRA_EXERCISE_NAME) ?: "",
                SystemClock.elapsedRealtime(), System.currentTimeMillis(), intent.getIntExtra(EXTRA_DURATION_SECONDS, 0))
        } else {
            restoreState()
        }
        // startForeground comes before the empty check because a service launched as a foreground
        // service, as the expiry alarm launches it, must call it promptly even when it is about to
        // stop.
        startForeground(NOTIFICATION_ID, buildNotification())
        if (activeTimers.isEmpty()) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        // Publishing the list triggers the overlay refresh that onCreate subscribed.
        _timerState.value = activeTimers.values.toList()
        persistState()
        // Re-armed on every start so the alarm always tracks the earliest end among the current
        // timers.
        scheduleNextAlarm()
        val job = startTickLoop()
        // Every timer gets the same job, because a later start reuses the loop that is already
        // running.
        activeTimers.values.forEach {
            timerConfigs[it.timerId] = TimerJob(it.timerId, it.exerciseName, it.startElapsedMillis, it.durationSeconds, job)
        }
        return START_STICKY
    }

    override fun onDestroy() {
        // The overlay belongs to the window manager rather than the service, so it has to be
        // removed explicitly.
        overlay?.let {
            it.destroy()
            windowManager.removeView(it)
        }
        overlay = null
        // Cancels the tick loop and the overlay collector together.
        scope.cancel()
        super.onDestroy()
    }

    /** Launches the tick loop once; a start while it runs keeps the running loop. */
    private fun startTickLoop(): Job {
        tickJob?.takeIf { it.isActive }?.let { return it }
        return scope.launch { with(TickLoop(this@TimerForegroundService)) { runTickLoop() } }.also { tickJob = it }
    }

    private fun buildNotification(): Notification {
        // Sorting by end puts the soonest timer first in the title and makes the chronometer count
        // down to it; Squats at 90 s and Plank at 30 s give "Plank, Squats".
        val timers = activeTimers.values.sortedBy { it.endEpochMillis }
        val builder = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_resonance)
            .setContentTitle(timers.joinToString(", ") { it.exerciseName })
            .setOngoing(true)
        // With no timers the notification has a title but no countdown.
        timers.firstOrNull()?.let {
            builder.setWhen(it.endEpochMillis).setUsesChronometer(true).setChronometerCountDown(true)
        }
        return builder.build()
    }

    fun updateForegroundNotification() {
        notificationManager.notify(NOTIFICATION_ID, buildNotification())
    }

    fun triggerExpiry(timerId: Int, exerciseName: String) {
        // Saves before alerting, so a restart after this point restores the map as it now stands.
        persistState()
        // Each alert id is the base plus the timer id, so timer 1 posts 1001 and alerts for
        // different timers never replace each other.
        notificationManager.notify(EXPIRY_NOTIFICATION_BASE + timerId, Notification.Builder(this, ALERT_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_resonance)
            .setContentTitle(exerciseName)
            .setContentText("Time is up")
            .setAutoCancel(true)
            .build())
        // Playback is posted to the main looper instead of running on the calling thread.
        Handler(mainLooper).post(ServiceTask(this, 1))
    }

    /** ServiceTask id 1: plays the alert sound on the main thread. */
    fun playAlertSound() {
        // Falls back to the default notification sound, and plays nothing when neither default
        // exists.
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) ?: return
        val player = MediaPlayer()
        try {
            player.setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build())
            player.setDataSource(this, uri)
            // Preparation is asynchronous, and the companion listeners start the player once it is
            // ready and release it after it plays or fails.
            player.setOnPreparedListener(PreparedListener())
            player.setOnCompletionListener(CompletionListener())
            player.setOnErrorListener(ErrorListener())
            player.prepareAsync()
        } catch (_: Exception) {
            // A failure during setup releases the player at once, because no listener will ever
            // fire for it.
            player.release()
        }
    }

    /** ServiceTask id 2: shows the running timers in the overlay. */
    fun refreshOverlay() {
        val timers = _timerState.value
        // The overlay is added once, and only when there is something to show and drawing over
        // other apps is allowed; later calls reuse it.
        if (overlay == null && timers.isNotEmpty() && Settings.canDrawOverlays(this)) {
            overlay = FloatingTimerView(this).also {
                // FLAG_NOT_FOCUSABLE leaves key input with the window underneath the floating
                // view.
                windowManager.addView(it, WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT))
            }
        }
        // An existing overlay also receives the empty list once every timer has ended.
        overlay?.updateTimers(timers)
    }

    /** One exact alarm at the earliest end; it starts this service with no action. */
    fun scheduleNextAlarm() {
        // With no timers left, the pending alarm is cancelled instead.
        val next = activeTimers.values.minOfOrNull { it.endEpochMillis } ?: return cancelExpiryAlarm()
        // RTC_WAKEUP takes wall-clock time, matching endEpochMillis, and the alarm fires even
        // while the device is idle.
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next, expiryIntent())
    }

    fun cancelExpiryAlarm() {
        alarmManager.cancel(expiryIntent())
    }

    /**
     * Request code 0 and the same action-less intent always identify one PendingIntent, so a new
     * alarm replaces the old one and cancel matches it.
     */
    private fun expiryIntent(): PendingIntent = PendingIntent.getForegroundService(this, 0,
        Intent(this, TimerForegroundService::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    /**
     * Writes the whole map every time, so an empty map saves "[]". Both the boot-relative "start"
     * and the wall-clock "startEpoch" are kept so that restore can rebase across a reboot.
     */
    fun persistState() {
        val arr = JSONArray()
        activeTimers.values.forEach {
            arr.put(JSONObject().put("id", it.timerId).put("name", it.exerciseName)
                .put("start", it.startElapsedMillis).put("startEpoch", it.startEpochMillis).put("dur", it.durationSeconds))
        }
        prefs.edit().putString(KEY_TIMERS, arr.toString()).apply()
    }

    /** Brings back saved timers that are not running; one from before a reboot is rebased on its epoch start. */
    private fun restoreState() {
        // With nothing saved, activeTimers stays empty, and onStartCommand then stops the service.
        val json = prefs.getString(KEY_TIMERS, null) ?: return
        val now = SystemClock.elapsedRealtime()
        // A missing key or bad JSON throws JSONException, but entries read before the failure stay
        // in activeTimers.
        try {
            val arr = JSONArray(json)
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                val id = obj.getInt("id")
                // An id still running in this instance keeps its live entry rather than the saved
                // copy.
                if (activeTimers.containsKey(id)) continue
                var info = TimerInfo(id, obj.getString("name"), obj.getLong("start"), obj.getLong("startEpoch"), obj.getInt("dur"))
                if (info.wasStartedBeforeReboot(now)) {
                    // Rebasing keeps the time already passed. A timer started 30 s ago by the wall
                    // clock gets now minus 30 000 ms as its elapsed start, so a 120 s timer has 90
                    // s left.
                    info = info.copy(startElapsedMillis = now - (System.currentTimeMillis() - info.startEpochMillis))
                }
                activeTimers[id] = info
            }
        } catch (_: JSONException) {
            // Unreadable saved state restores nothing
        }
    }

    companion object {
        const val ACTION_START = "com.qualenia.resonance.START"
        const val EXTRA_TIMER_ID = "timerId"
        const val EXTRA_EXERCISE_NAME = "exerciseName"
        const val EXTRA_DURATION_SECONDS = "durationSeconds"
        private const val PREFS_NAME = "timer_engine"
        private const val KEY_TIMERS = "timers"
        private const val CHANNEL_ID = "timers"
        private const val ALERT_CHANNEL_ID = "timer_alerts"
        /**
         * Shared by startForeground and updateForegroundNotification, so every update replaces the
         * one ongoing notification.
         */
        private const val NOTIFICATION_ID = 1
        private const val EXPIRY_NOTIFICATION_BASE = 1000

        /** The running timers, published by the tick loop. */
        val _timerState = MutableStateFlow<List<TimerInfo>>(emptyList())

        /** m:ss; minutes may pass 59, and below zero shows 0:00. */
        fun fmtTime(seconds: Int): String {
            // For 3665 this gives 61 minutes and 5 seconds, shown as 61:05; -3 is raised to 0 and
            // shown as 0:00.
            val s = seconds.coerceAtLeast(0)
            return "${s / 60}:${(s % 60).toString().padStart(2, '0')}"
        }

        /** PreparedListener: the alert sound is ready, so it plays. */
        @JvmStatic fun startAlertPlayer(player: MediaPlayer) = player.start()

        /** CompletionListener: the alert sound has played once. */
        @JvmStatic fun releaseAlertPlayer(player: MediaPlayer) = player.release()

        /** ErrorListener: a failed alert sound is released, and completion is not called after it. */
        @JvmStatic fun releaseFailedAlertPlayer(player: MediaPlayer, what: Int, extra: Int): Boolean {
            player.release()
            return true
        }
    }
}
