/*
 * Turns the daemon client's per-attempt and on-connect callbacks into a stream of failure and
 * recovery events. Each retry result is remembered, and a retry at a high enough attempt number
 * triggers one persistent failure. The connect callback then emits either a recovery or a
 * temporary failure and clears the shared state. So the state carries one outage from its retries
 * to the connect that ends it.
 */
package com.jetbrains.toolbox.platform.daemon.diagnostics

import com.jetbrains.daemon.client.main.DaemonConnectionResult
import com.jetbrains.daemon.client.main.DaemonEventReporter
import com.jetbrains.daemon.client.main.DaemonProcessInfo
import java.time.Instant
import kotlin.time.Duration
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Debounces connection-retry events: emits one [DaemonFailureKind.PERSISTENT]
 * [DaemonFailureEvent.Failure] once the retries reach a threshold, and a
 * [DaemonFailureEvent.Recovered] when the daemon connects again. A connection that succeeds after
 * several retries without becoming persistent yields a [DaemonFailureKind.TEMPORARY] failure;
 * fewer retries than that are swallowed.
 */
class PersistentDaemonFailureReporter : DaemonEventReporter {
  /**
   * Has no replay, so late collectors miss earlier events. tryEmit drops an event when no
   * collector is subscribed, or when a slow collector already fills the single buffer slot.
   */
  private val _events = MutableSharedFlow<DaemonFailureEvent>(extraBufferCapacity = 1)
  val events: SharedFlow<DaemonFailureEvent>
    get() = _events.asSharedFlow()

  /**
   * Guards against repeat emission, so there is at most one persistent failure per outage. Only
   * reportConnected clears it.
   */
  private var persistentNotified = false
  /**
   * Holds the most recent retry of the current outage. It supplies the diagnostics for a temporary
   * failure on connect.
   */
  private var lastFailure: DaemonConnectionResult.Retry? = null

  override fun reportConnectionAttempt(
    iteration: Int,
    iterationId: Uuid,
    attempt: Int,
    source: DaemonEventReporter.LaunchSource,
    subAttempt: Int,
    beforeAttemptDuration: Duration,
    attemptDuration: Duration,
    elapsedSinceIterationStart: Duration,
    result: DaemonConnectionResult
  ) {
    when (result) {
      is DaemonConnectionResult.Success -> {}
      is DaemonConnectionResult.Retry -> {
        lastFailure = result
        // Attempt 15 emits nothing and attempt 16 emits. Attempts from 17 on are suppressed by the
        // flag.
        if (attempt >= PERSISTENT_ATTEMPT_THRESHOLD && !persistentNotified) {
          persistentNotified = true
          _events.tryEmit(DaemonFailureEvent.Failure(diagnosticsOf(DaemonFailureKind.PERSISTENT, result)))
        }
      }
    }
  }

  override fun reportConnected(
    iteration: Int,
    iterationId: Uuid,
    downtime: Duration,
    attempts: Int,
    connectedTo: DaemonProcessInfo
  ) {
    if (persistentNotified) {
      _events.tryEmit(DaemonFailureEvent.Recovered)
    } else if (attempts >= TEMPORARY_ATTEMPT_THRESHOLD) {
      // With 4 attempts and a stored retry, a TEMPORARY failure is emitted. With 3 attempts, or
      // with no stored retry, nothing is emitted.
      lastFailure?.let { _events.tryEmit(DaemonFailureEvent.Failure(diagnosticsOf(DaemonFailureKind.TEMPORARY, it))) }
    }
    // The reset makes the next outage start from a clean state.
    persistentNotified = false
    lastFailure = null
  }

  private fun diagnosticsOf(kind: DaemonFailureKind, result: DaemonConnectionResult.Retry): DaemonFailureDiagnostics {
    // Each of the three retry subtypes stores the version under its own property.
    val version = when (result) {
      is DaemonConnectionResult.Unresponsive -> result.version
      is DaemonConnectionResult.NonZeroExitCode -> result.bestEffortDaemonVersion
      is DaemonConnectionResult.Failure -> result.bestEffortDaemonVersion
    }
    // Non-null only for NonZeroExitCode results that carry an exit code.
    val exitCode = (result as? DaemonConnectionResult.NonZeroExitCode)?.launchResult?.exitCode?.value
    // The timestamp is when the event is built. For a TEMPORARY failure, that is connect time, not
    // the time of the retry.
    return DaemonFailureDiagnostics(
      kind = kind,
      daemonVersion = version,
      exitCode = exitCode,
      reason = result.toString(),
      timestamp = Instant.now(),
    )
  }

  private companion object {
    const val PERSISTENT_ATTEMPT_THRESHOLD = 16
    const val TEMPORARY_ATTEMPT_THRESHOLD = 4
  }
}
