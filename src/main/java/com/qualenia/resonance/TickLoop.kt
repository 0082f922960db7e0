package com.qualenia.resonance

import android.os.Handler
import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs the countdown tick loop inside a coroutine tied to [service]'s scope.
 * While timers are active it publishes the timer list, expires finished timers,
 * persists state every 5 seconds and stops the service when no timers remain.
 */
internal class TickLoop(private val service: TimerForegroundService) {
    suspend fun CoroutineScope.runTickLoop() {
        // Stops when the coroutine is cancelled or no timers remain. A context without a Job
        // counts as active.
        while (kotlinx.coroutines.currentCoroutineContext()[Job]?.isActive != false && service.activeTimers.isNotEmpty()) {
            try {
                val now = SystemClock.elapsedRealtime()
                TimerForegroundService._timerState.value = service.activeTimers.values.toList()
                // Expired timers are collected before removal so the map is not changed while it
                // is filtered. Zero remaining counts as expired.
                val expired = service.activeTimers.values.filter { it.remainingSeconds(now) <= 0 }
                if (expired.isNotEmpty()) {
                    expired.forEach { info ->
                        service.activeTimers.remove(info.timerId)
                        service.timerConfigs.remove(info.timerId)
                        // Each expiry runs in its own child coroutine so this tick is not held up.
                        launch { service.triggerExpiry(info.timerId, info.exerciseName) }
                    }
                    service.scheduleNextAlarm()
                    Handler(service.mainLooper).post { service.updateForegroundNotification() }
                }
                // Only non-negative ids keep the service running.
                val allTimers = service.activeTimers.values.filter { it.timerId >= 0 }
                if (allTimers.isEmpty()) {
                    TimerForegroundService._timerState.value = emptyList()
                    service.persistState()
                    service.cancelExpiryAlarm()
                    withContext(Dispatchers.Main) {
                        service.stopForeground(android.app.Service.STOP_FOREGROUND_REMOVE)
                        service.stopSelf()
                    }
                    return
                } else if (now - service.lastPersistTime > 5000L) {
                    service.persistState()
                    service.lastPersistTime = now
                }
            } catch (_: Exception) {
                // A failed tick is skipped; the loop keeps running
            }
            delay(1000L)
        }
    }
}
