/*
 * Registers a suspending task as a repeating job on the given scheduler, passing the initial
 * delay, a strict schedule with BACKGROUND_TASK_PERIOD, and a relaxed schedule with the same
 * period and a ten-minute-longer limit.
 */
package com.jetbrains.toolbox.platform.backgroundTaskScheduler.impl

import com.jetbrains.toolbox.platform.backgroundTaskScheduler.BackgroundTaskScheduler
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal class ScheduledTaskStarter(
    private val scheduler: BackgroundTaskSchedulerImpl,
    private val initialDelay: Duration,
    private val task: suspend () -> Unit,
) {
    suspend fun start() {
        val interval = BackgroundTaskScheduler.TaskSchedule.Strict(
            BACKGROUND_TASK_PERIOD,
        )

        // Same period, but allowed to slip by up to ten more minutes
        val flex = BackgroundTaskScheduler.TaskSchedule.Relaxed(
            BACKGROUND_TASK_PERIOD,
            BACKGROUND_TASK_PERIOD + 10.toDuration(DurationUnit.MINUTES),
        )

        // Both schedules are passed together, so runRepeatingTask decides which one applies.
        scheduler.runRepeatingTask(
            interval,
            flex,
            initialDelay,
        ) { task() }
    }
}
