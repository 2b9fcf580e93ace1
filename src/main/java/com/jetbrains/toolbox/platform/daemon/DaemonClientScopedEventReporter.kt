package com.jetbrains.toolbox.platform.daemon

import com.jetbrains.app.daemon.client.DaemonEventReporter

/**
 * Event reporter used by the daemon's client that can be closed when no longer needed.
 */
interface DaemonClientScopedEventReporter : DaemonEventReporter, AutoCloseable
