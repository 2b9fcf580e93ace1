package com.jetbrains.toolbox.platform.daemon.fus

import com.jetbrains.app.daemon.client.DaemonClient
import com.jetbrains.app.daemon.endpoints.system.client.daemonSystemApi
import com.jetbrains.daemon.client.DaemonConnectionState
import java.nio.file.Files
import java.nio.file.Path
import kotlin.time.Duration
import kotlin.time.TimeSource
import kotlin.time.toKotlinDuration
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * Every [heartbeatInterval], reports the daemon to [daemonHeartbeatReporter]: while the client is
 * connected, the daemon's version (from its status, asked within [requestTimeout]), the daemon
 * process's resident memory in MB and CPU time, and the time since the previous measurement; while
 * it is disconnected, the state alone. A failed request or measurement goes to [errorHandler], and
 * the next heartbeat runs as usual.
 */
internal fun CoroutineScope.launchDaemonHeartbeatReporter(
    daemonClient: DaemonClient,
    daemonHeartbeatReporter: DaemonHeartbeatReporter,
    errorHandler: (Exception) -> Unit,
    requestTimeout: () -> Duration,
    heartbeatInterval: () -> Duration,
): Job = launch {
    var lastMeasurement: TimeSource.Monotonic.ValueTimeMark? = null
    while (true) {
        delay(heartbeatInterval())
        try {
            when (val state = daemonClient.connectionState.value) {
                is DaemonConnectionState.Connected -> {
                    val status = withTimeout(requestTimeout()) { daemonClient.daemonSystemApi().status() }
                    val now = TimeSource.Monotonic.markNow()
                    daemonHeartbeatReporter.reportHeartbeat(
                        state,
                        status.version,
                        residentMemoryMb(status.pid),
                        ProcessHandle.of(status.pid).flatMap { it.info().totalCpuDuration() }.orElse(null)?.toKotlinDuration(),
                        lastMeasurement?.let { now - it },
                    )
                    lastMeasurement = now
                }
                DaemonConnectionState.Disconnected -> daemonHeartbeatReporter.reportHeartbeat(state)
            }
        } catch (e: TimeoutCancellationException) {
            errorHandler(e)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            errorHandler(e)
        }
    }
}

/**
 * The resident memory of process [pid] in whole MB, from the VmRSS line of /proc/[pid]/status;
 * null where the system has no such file (macOS, Windows) or the line is missing.
 */
private fun residentMemoryMb(pid: Long): Long? {
    val status = Path.of("/proc", pid.toString(), "status")
    if (!Files.isReadable(status)) return null
    val kb = Files.readAllLines(status).firstOrNull { it.startsWith("VmRSS:") }
        ?.removePrefix("VmRSS:")?.trim()?.removeSuffix("kB")?.trim()?.toLongOrNull()
    return kb?.let { it / 1024 }
}
