/*
 * Turns daemon-client lifecycle callbacks into feature-usage counter events logged through the
 * FeatureUsageLogger: connection attempts, successful connections, disconnections and periodic
 * heartbeats. Each report method builds exactly one event inside the logVararg builder lambda.
 * Launch, connected and disconnected events get their shared platform and iteration fields from
 * the osArch and iteration helpers. The only mutable state is requiredVersion, which
 * onDaemonClientStarted sets and every event copies into clientVersion, so events reported before
 * that call carry "unknown". Exception classes and library enums are mapped to fixed statistics
 * values before they are logged.
 */
package com.jetbrains.toolbox.platform.daemon.fus

import com.jetbrains.app.os.CpuArch
import com.jetbrains.daemon.client.DaemonConnectionState
import com.jetbrains.daemon.client.main.DaemonConnectionResult
import com.jetbrains.daemon.client.main.DaemonEventReporter
import com.jetbrains.daemon.client.main.DaemonProcessInfo
import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.fus.OSFlavorForStatistics
import com.jetbrains.toolbox.fus.OSVersionForStatistics
import kotlin.text.Regex
import kotlin.time.Duration
import kotlin.uuid.Uuid

class ToolboxDaemonEventReporter(
    private val logger: FeatureUsageLogger,
) : DaemonEventReporter, DaemonHeartbeatReporter {
    /**
     * Read by iteration and reportHeartbeat each time an event is built, so a later
     * onDaemonClientStarted call affects only events logged afterwards.
     */
    private var requiredVersion: String = "unknown"
    override fun onDaemonClientStarted(requiredVersion: String) {
        this.requiredVersion = requiredVersion
    }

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
        // Produces one launchAttempt event per attempt; every duration is truncated to whole
        // milliseconds, so 1.9 ms is logged as 1.
        logger.logVararg(
            Fus.Counters.Daemon.launchAttempt
        ) { val event = this
            osArch(event)
            iteration(event, iteration, iterationId)
            event.attempt = attempt
            event.source = source.toFus()
            event.subAttempt = subAttempt
            event.beforeAttemptDurationMs = beforeAttemptDuration.inWholeMilliseconds
            event.attemptDurationMs = attemptDuration.inWholeMilliseconds
            event.elapsedMs = elapsedSinceIterationStart.inWholeMilliseconds
            // Success and Unresponsive both log exit code 0 and the version the result reports.
            // NonZeroExitCode logs the process exit code with a best-effort version. Failure sets
            // no exit code and records only the filtered exception class name.
            when (result) {
                is DaemonConnectionResult.Success -> {
                    event.launchResult = FusEnums.DaemonLaunchResult.SUCCESS
                    event.exitCode = 0
                    event.daemonVersion = result.version
                }

                is DaemonConnectionResult.Unresponsive -> {
                    event.launchResult = FusEnums.DaemonLaunchResult.UNRESPONSIVE
                    event.exitCode = 0
                    event.daemonVersion = result.version
                }

                is DaemonConnectionResult.NonZeroExitCode -> {
                    event.launchResult = FusEnums.DaemonLaunchResult.NON_ZERO
                    event.exitCode = result.launchResult.exitCode.value
                    event.daemonVersion = result.bestEffortDaemonVersion
                }

                is DaemonConnectionResult.Failure -> {
                    event.launchResult = FusEnums.DaemonLaunchResult.EXCEPTION
                    // Only the class name is logged, never the message; names outside the allowed
                    // packages become "UNKNOWN".
                    event.exceptionType = result.throwable.getSanitizedName()
                    event.daemonVersion = result.bestEffortDaemonVersion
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
        // The connected event records the downtime before the connection and how many attempts it
        // took.
        logger.logVararg(
            Fus.Counters.Daemon.connected
        ) { val event = this
            osArch(event)
            iteration(event, iteration, iterationId)
            event.downtimeMs = downtime.inWholeMilliseconds
            event.attempts = attempts
            event.daemonVersion = connectedTo.version
        }
    }

    override fun reportDisconnected(
        iteration: Int,
        iterationId: Uuid,
        uptime: Duration,
        disconnectedFrom: DaemonProcessInfo
    ) {
        logger.logVararg(
            Fus.Counters.Daemon.disconnected
        ) { val event = this
            osArch(event)
            iteration(event, iteration, iterationId)
            event.uptimeMs = uptime.inWholeMilliseconds
            event.daemonVersion = disconnectedFrom.version
        }
    }

    /**
     * Heartbeats set the platform and clientVersion fields directly instead of using osArch and
     * iteration, so they carry no iteration or iterationId. Missing measurements stay null because
     * of the safe calls, rather than becoming zero.
     */
    override fun reportHeartbeat(
        connectionState: DaemonConnectionState,
        version: String?,
        rssMb: Long?,
        cpuTime: Duration?,
        timeSinceLastMeasurement: Duration?
    ) {
        logger.logVararg(
            Fus.Counters.Daemon.heartbeat
        ) { val event = this
            event.connectionState = connectionState.toFus()
            event.rssMb = rssMb
            event.cpuTimeMs = cpuTime?.inWholeMilliseconds
            event.timeSinceLastMeasurementMs = timeSinceLastMeasurement?.inWholeMilliseconds
            event.cpuArch = FusEnums.CpuArchitectureType.of(CpuArch.current)
            event.clientVersion = requiredVersion
            event.daemonVersion = version
            event.os = OSFlavorForStatistics
            event.osVersion = OSVersionForStatistics
        }
    }

    /**
     * Fills the platform fields that launch, connected and disconnected events share.
     */
    private fun osArch(event: FusFieldDescriptions.DaemonClientFieldListDescription) {
        event.cpuArch = FusEnums.CpuArchitectureType.of(CpuArch.current)
        event.os = OSFlavorForStatistics
        event.osVersion = OSVersionForStatistics
    }

    /**
     * Ties an event to its connection iteration; the Uuid is logged in dashed hex form.
     */
    private fun iteration(
        event: FusFieldDescriptions.DaemonClientFieldListDescription,
        iteration: Int,
        iterationId: Uuid
    ) {
        event.clientVersion = requiredVersion
        event.iteration = iteration
        event.iterationId = iterationId.toHexDashString()
    }

    /**
     * matches requires the entire fully-qualified name to fit allowedPattern. For example,
     * java.io.IOException is kept, while a class from any package not listed there is reported as
     * "UNKNOWN".
     */
    private fun Throwable.getSanitizedName(): String {
        val originalName = javaClass.name
        return if (allowedPattern.matches(originalName)) originalName else "UNKNOWN"
    }

    private fun DaemonEventReporter.LaunchSource.toFus(): FusEnums.DaemonLaunchSource {
        return when (this) {
            DaemonEventReporter.LaunchSource.CURRENT_INSTALLED -> FusEnums.DaemonLaunchSource.CURRENT_INSTALLED
            DaemonEventReporter.LaunchSource.BUNDLED -> FusEnums.DaemonLaunchSource.BUNDLED
        }
    }

    /**
     * Connected is matched by type and Disconnected as a single object; the when has no else
     * branch, so it must cover every state.
     */
    private fun DaemonConnectionState.toFus(): FusEnums.DaemonConnectionState {
        return when (this) {
            is DaemonConnectionState.Connected -> FusEnums.DaemonConnectionState.CONNECTED
            DaemonConnectionState.Disconnected -> FusEnums.DaemonConnectionState.DISCONNECTED
        }
    }

    // Exception class names from these packages are reported as-is; anything else is reported as UNKNOWN
    private val allowedPattern = Regex("((com\\.intellij\\.|com\\.jetbrains\\.|com\\.sun\\.|io\\.ktor\\.|io\\.netty\\.|java\\.|javax\\.|kotlin\\.|kotlinx\\.|org\\.intellij\\.|org\\.jetbrains\\.|sun\\.)|UNKNOWN)[\\w.]+")
}
