package com.jetbrains.toolbox.platform.daemon.fus

import com.jetbrains.daemon.client.DaemonConnectionState
import kotlin.time.Duration

interface DaemonHeartbeatReporter {
    /**
     * Only state is required; the other fields default to null, so callers pass just what they
     * measured: the daemon's version, its resident memory in MB, its CPU time and the time since
     * the previous measurement (as the implementation reports them).
     */
    fun reportHeartbeat(
        state: DaemonConnectionState,
        version: String? = null,
        rssMb: Long? = null,
        cpuTime: Duration? = null,
        timeSinceLastMeasurement: Duration? = null
    )
}
