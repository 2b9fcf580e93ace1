package com.jetbrains.toolbox.platform.daemon.fus

import com.jetbrains.daemon.client.DaemonConnectionState
import kotlin.time.Duration

interface DaemonHeartbeatReporter {
    /**
     * Only state is required; the other fields default to null, so callers pass just what they
     * measured.
     */
    fun reportHeartbeat(
        state: DaemonConnectionState,
        errorMessage: String? = null,
        totalConnectionAttempts: Long? = null,
        failedPingDelay: Duration? = null,
        successfulPingDelay: Duration? = null
    )
}
