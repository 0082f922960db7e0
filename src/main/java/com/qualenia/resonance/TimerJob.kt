package com.qualenia.resonance

import kotlinx.coroutines.Job

/** Represents a running timer job */
data class TimerJob(
    val timerId: Int,
    val exerciseName: String,
    val startTimeMillis: Long,
    val durationSeconds: Int,
    val job: Job
)
