package com.qualenia.resonance

import android.os.SystemClock

/** State of a running countdown timer. */
data class TimerInfo(
    val timerId: Int,
    val exerciseName: String,
    val startElapsedMillis: Long,
    val startEpochMillis: Long,
    val durationSeconds: Int
) {
    /** When this timer was expected to end (epoch millis) */
    val endEpochMillis: Long
        get() = startEpochMillis + (durationSeconds * 1000L)

    /** Fraction of the duration still remaining */
    fun progress(elapsedMillis: Long = SystemClock.elapsedRealtime()): Double {
        // Avoids dividing by zero.
        if (durationSeconds <= 0) return 0.0
        val remaining = remainingSeconds(elapsedMillis)
        return remaining.toDouble() / durationSeconds
    }

    /** Seconds remaining, capped at durationSeconds */
    fun remainingSeconds(elapsedMillis: Long = SystemClock.elapsedRealtime()): Int {
        // Rounds to the nearest second: 1499 ms counts as 1, 1500 ms as 2.
        val elapsed = ((elapsedMillis - startElapsedMillis + 500) / 1000).toInt()
        // The cap stops a start time in the future from exceeding the duration. Past the end, the
        // result goes negative.
        return (durationSeconds - elapsed).coerceAtMost(durationSeconds)
    }

    /** Whether the timer was started before last reboot (elapsedRealtime resets) */
    fun wasStartedBeforeReboot(elapsedMillis: Long = SystemClock.elapsedRealtime()): Boolean {
        return startElapsedMillis > elapsedMillis
    }
}
