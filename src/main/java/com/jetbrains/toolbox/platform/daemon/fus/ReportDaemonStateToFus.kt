/*
 * Launches one coroutine that starts launchDaemonHeartbeatReporter for each DaemonClientHolder
 * entity. Each call gets that holder's daemon client, the shared heartbeat reporter, fixed timing
 * values, and an error handler that logs collection failures through tinylog.
 */
package com.jetbrains.toolbox.platform.daemon.fus

import com.jetbrains.toolbox.platform.daemon.DaemonClientHolder
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

/**
 * These are passed as lambdas, so launchDaemonHeartbeatReporter reads them through calls: a 5 s
 * request timeout and 60 s between heartbeats.
 */
private val REQUEST_TIMEOUT = 5.seconds
private val HEARTBEAT_INTERVAL = 60.seconds

internal fun CoroutineScope.reportDaemonStateToFus(
    daemonHeartbeatReporter: DaemonHeartbeatReporter
) = launch {
    // Start a heartbeat reporter for every daemon client that appears
    each(DaemonClientHolder).launchOnEach { clientHolder ->
        launchDaemonHeartbeatReporter(
            daemonClient = clientHolder.daemonClient,
            daemonHeartbeatReporter = daemonHeartbeatReporter,
            errorHandler = { throwable: Exception ->
                Logger.error("Failed to collect daemon heartbeat metrics", throwable)
            },
            requestTimeout = { REQUEST_TIMEOUT },
            heartbeatInterval = { HEARTBEAT_INTERVAL },
        )
    }
}
