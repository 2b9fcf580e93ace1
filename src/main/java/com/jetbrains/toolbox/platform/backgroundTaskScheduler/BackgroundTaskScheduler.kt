package com.jetbrains.toolbox.platform.backgroundTaskScheduler

import kotlin.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Runs the application's periodic work. Each task has a schedule for the time the application is
 * in the foreground and may have another for the background (no window shown).
 */
interface BackgroundTaskScheduler {
  /** When a repeating task runs again, measured from the start of its previous run. */
  sealed interface TaskSchedule {
    /** Exactly every [period]. */
    data class Strict(val period: Duration) : TaskSchedule

    /** At some time between [minDelay] and [maxDelay]. */
    data class Relaxed(val minDelay: Duration, val maxDelay: Duration) : TaskSchedule

    /** Not at all (until the application's state changes to one with another schedule). */
    data object Disabled : TaskSchedule
  }

  /**
   * Runs [body] in the calling coroutine after [initialDelay], then again by [schedule] while the
   * application is in the foreground and by [backgroundSchedule] while it is in the background,
   * until the caller is cancelled. A failure of [body] ends it.
   */
  suspend fun runRepeatingTask(
    schedule: TaskSchedule,
    backgroundSchedule: TaskSchedule = schedule,
    initialDelay: Duration = Duration.ZERO,
    body: suspend () -> Unit,
  )

  /**
   * Launches [body] in [scope] after [warmupPeriod] and repeats it by [schedule] (in the foreground
   * and in the background alike) until [scope] ends. A run that fails is logged, one that lasts
   * longer than [taskTimeout] is cut off; the next run comes all the same.
   */
  fun scheduleRepeatingTask(
    scope: CoroutineScope,
    schedule: TaskSchedule,
    warmupPeriod: Duration = Duration.ZERO,
    taskTimeout: Duration = Duration.INFINITE,
    body: suspend () -> Unit,
  ): Job

  /**
   * Runs [body] after [delay] and then once an hour in the foreground (in the background, within an
   * hour and ten minutes), for the application's lifetime.
   */
  fun runAndSchedule(delay: Duration, body: suspend () -> Unit): Job
}
