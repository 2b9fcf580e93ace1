/*
 * Turns the daemon client's attempt and connect callbacks into failure events for subscribers of
 * events. Each retry result is remembered as the latest failure, and a long run of them raises one
 * persistent failure. The next connection then announces recovery or, after a shorter run, reports
 * the remembered failure as temporary. Both state fields are cleared on every connect, so each
 * outage is judged alone.
 */
package com.jetbrains.toolbox.platform.daemon.diagnostics

import com.jetbrains.app.daemon.client.DaemonConnectionResult
import com.jetbrains.app.daemon.client.DaemonEventReporter
import com.jetbrains.app.daemon.client.DaemonProcessInfo
import java.time.Instant
import kotlin.time.Duration
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

internal class PersistentDaemonFailureReporter : DaemonEventReporter {

    /**
     * tryEmit never suspends: an event finding the single extra slot full, or sent while nobody
     * collects, is lost.
     */
    private val _events = MutableSharedFlow<DaemonFailureEvent>(extraBufferCapacity = 1)
    val events: SharedFlow<DaemonFailureEvent>
        get() = _events.asSharedFlow()

    private var persistentNotified = false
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
        result: DaemonConnectionResult,
    ) {
        // Success changes no state; resetting happens only in reportConnected.
        if (result is DaemonConnectionResult.Success) return

        if (result is DaemonConnectionResult.Retry) {
            lastFailure = result
            // Reported once as persistent after 16 failed attempts
            if (attempt >= 16 && !persistentNotified) {
                persistentNotified = true
                _events.tryEmit(DaemonFailureEvent.Failure(diagnosticsOf(DaemonFailureKind.PERSISTENT, result)))
            }
        }
    }

    override fun reportConnected(
        iteration: Int,
        iterationId: Uuid,
        downtime: Duration,
        attempts: Int,
        connectedTo: DaemonProcessInfo,
    ) {
        // After a persistent report only Recovered is sent, never a temporary report too.
        // Otherwise, attempts of 5 with a recorded failure yields TEMPORARY, and attempts of 3
        // yields nothing.
        if (persistentNotified) {
            _events.tryEmit(DaemonFailureEvent.Recovered)
        } else if (attempts >= 4) {
            // Connected after several retries: report the last failure as temporary
            lastFailure?.let {
                _events.tryEmit(DaemonFailureEvent.Failure(diagnosticsOf(DaemonFailureKind.TEMPORARY, it)))
            }
        }
        persistentNotified = false
        lastFailure = null
    }

    private fun diagnosticsOf(kind: DaemonFailureKind, result: DaemonConnectionResult.Retry) =
        DaemonFailureDiagnostics(
            kind = kind,
            daemonVersion = when (result) {
                is DaemonConnectionResult.Unresponsive -> result.version
                is DaemonConnectionResult.NonZeroExitCode -> result.bestEffortDaemonVersion
                is DaemonConnectionResult.Failure -> result.bestEffortDaemonVersion
            },
            lastExitCode = (result as? DaemonConnectionResult.NonZeroExitCode)?.launchResult?.exitCode?.value,
            lastError = result.toString(),
            occurredAt = Instant.now()
        )
}
