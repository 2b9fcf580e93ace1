/*
 * Turns the daemon client's connection events into update checks. reportConnectionAttempt filters
 * each attempt, claims the check under lock and then launches it in scope outside the lock, while
 * reportConnected resets the count. checkedIteration, triggerCount and running are shared by
 * concurrent callers and are touched only inside synchronized(lock).
 */
package com.jetbrains.app.daemon.client.updates

import com.jetbrains.daemon.client.main.DaemonConnectionResult
import com.jetbrains.daemon.client.main.DaemonEventReporter
import com.jetbrains.daemon.client.main.DaemonEventReporter.LaunchSource
import com.jetbrains.daemon.client.main.DaemonProcessInfo
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger
import kotlin.time.Duration
import kotlin.uuid.Uuid

/**
 * When even the daemon bundled with the application fails to start, asks [checker] (in [scope])
 * whether the application has an update: once per disconnected period, and only one check at a
 * time. Snapshot builds are never checked.
 */
class DaemonClientUpdateCheckReporter(
  private val scope: CoroutineScope,
  private val checker: DaemonClientUpdateChecker,
) : DaemonEventReporter {
  private val lock = Any()
  private var checkedIteration: Int? = null
  private var triggerCount = 0
  private var running: Job? = null

  override fun reportConnectionAttempt(
    iteration: Int,
    iterationId: Uuid,
    attempt: Int,
    source: LaunchSource,
    subAttempt: Int,
    beforeAttemptDuration: Duration,
    attemptDuration: Duration,
    elapsedSinceIterationStart: Duration,
    result: DaemonConnectionResult,
  ) {
    // Only a failed attempt at the bundled daemon that will be retried counts; any other source or
    // result leaves all state as it is.
    if (source != LaunchSource.BUNDLED || result !is DaemonConnectionResult.Retry) return
    if (checker.isApplicationSnapshot) return
    val exitCode = (result as? DaemonConnectionResult.NonZeroExitCode)?.launchResult?.exitCode?.value
    val count = synchronized(lock) {
      // This return leaves reportConnectionAttempt itself. An iteration already checked, or a
      // check still running, starts nothing and does not raise the count.
      if (checkedIteration == iteration || running?.isActive == true) return
      checkedIteration = iteration
      // Taken inside the lock, so each check gets its own number: the first failing period after a
      // connection sends 1, the next sends 2, until reportConnected resets it.
      ++triggerCount
    }
    val job = scope.launch {
      try {
        val response = checker.checkForUpdates("daemonLaunchFailed", count, exitCode)
        Logger.info { "Update check after the daemon failed to start: $response" }
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        Logger.warn(e) { "Update check after the daemon failed to start did not complete" }
      }
    }
    synchronized(lock) { running = job }
  }

  override fun reportConnected(
    iteration: Int,
    iterationId: Uuid,
    downtime: Duration,
    attempts: Int,
    connectedTo: DaemonProcessInfo,
  ) {
    synchronized(lock) { triggerCount = 0 }
  }
}
