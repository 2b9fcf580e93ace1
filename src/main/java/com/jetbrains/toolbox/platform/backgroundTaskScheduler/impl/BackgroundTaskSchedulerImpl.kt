/*
 * Runs a task body again and again in coroutines, pausing between runs by whichever schedule the
 * isBackground flow selects. runRepeatingTask drives the loop and hands each pause to
 * awaitNextRun, while both public launchers wrap the body in runLogged so timeouts and errors are
 * logged instead of ending the loop.
 */
package com.jetbrains.toolbox.platform.backgroundTaskScheduler.impl

import com.jetbrains.toolbox.platform.backgroundTaskScheduler.BackgroundTaskScheduler
import com.jetbrains.toolbox.platform.backgroundTaskScheduler.BackgroundTaskScheduler.TaskSchedule
import kotlin.random.Random
import kotlin.time.ComparableTimeMark
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.TimeSource
import kotlin.time.toDuration
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import org.tinylog.kotlin.Logger

/**
 * Used as both the strict interval and the relaxed window's lower bound.
 */
val BACKGROUND_TASK_PERIOD = 1.toDuration(DurationUnit.HOURS)

/**
 * Runs the tasks in coroutines: [scope] holds the ones [runAndSchedule] starts, [timeSource]
 * measures the time since a run started, [isBackground] tells which schedule applies.
 */
class BackgroundTaskSchedulerImpl(
  private val scope: CoroutineScope,
  private val timeSource: TimeSource.WithComparableMarks,
  private val isBackground: StateFlow<Boolean>,
) : BackgroundTaskScheduler {

  override suspend fun runRepeatingTask(
    schedule: TaskSchedule,
    backgroundSchedule: TaskSchedule,
    initialDelay: Duration,
    body: suspend () -> Unit,
  ) {
    delay(initialDelay)
    while (true) {
      // The mark is taken before the body, so run time counts against the wait: with a 1-hour
      // strict period and a 10-minute run, the next run starts 50 minutes after this one ends.
      val started = timeSource.markNow()
      body()
      awaitNextRun(started, schedule, backgroundSchedule)
    }
  }

  override fun scheduleRepeatingTask(
    scope: CoroutineScope,
    schedule: TaskSchedule,
    warmupPeriod: Duration,
    taskTimeout: Duration,
    body: suspend () -> Unit,
  ): Job = scope.launch {
    // One schedule serves both states, so a change of background state only restarts the wait,
    // drawing a new relaxed delay.
    runRepeatingTask(schedule, schedule, warmupPeriod) { runLogged(taskTimeout, body) }
  }

  override fun runAndSchedule(delay: Duration, body: suspend () -> Unit): Job = scope.launch {
    ScheduledTaskStarter(this@BackgroundTaskSchedulerImpl, delay) { runLogged(Duration.INFINITE, body) }.start()
  }

  /** Waits until the schedule that applies now says the next run is due; a change of state re-decides. */
  private suspend fun awaitNextRun(started: ComparableTimeMark, schedule: TaskSchedule, backgroundSchedule: TaskSchedule) {
    // mapLatest cancels the wait in progress whenever the flow emits a new state, and first
    // returns once a wait completes.
    isBackground.mapLatest { inBackground ->
      val waitFor = when (val current = if (inBackground) backgroundSchedule else schedule) {
        is TaskSchedule.Strict -> current.period
        is TaskSchedule.Relaxed -> current.minDelay + (current.maxDelay - current.minDelay) * Random.nextDouble()
        // Suspends until the state changes or the caller is cancelled.
        TaskSchedule.Disabled -> awaitCancellation()
      }
      // A run longer than the wait gives a negative duration, and the delay returns at once.
      delay(waitFor - started.elapsedNow())
    }.first()
  }

  private suspend fun runLogged(taskTimeout: Duration, body: suspend () -> Unit) {
    try {
      withTimeout(taskTimeout) { body() }
    } catch (e: TimeoutCancellationException) {
      Logger.warn("A background task took longer than $taskTimeout and was stopped")
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      Logger.error(e, "A background task failed")
    }
  }
}
