package com.jetbrains.daemon.client.main

import kotlin.time.Duration
import kotlin.uuid.Uuid

/**
 * Receives what the daemon client goes through: its start, every attempt to launch and reach the
 * daemon, and each connect and disconnect. A reporter overrides only the calls it cares about.
 */
interface DaemonEventReporter {
  /** Where the launched daemon came from: the installed current version or the one bundled with the client. */
  enum class LaunchSource {
    CURRENT_INSTALLED,
    BUNDLED,
  }

  fun onDaemonClientStarted(requiredVersion: String) {}

  fun reportConnectionAttempt(
    iteration: Int,
    iterationId: Uuid,
    attempt: Int,
    source: LaunchSource,
    subAttempt: Int,
    beforeAttemptDuration: Duration,
    attemptDuration: Duration,
    elapsedSinceIterationStart: Duration,
    result: DaemonConnectionResult,
  ) {}

  fun reportConnected(
    iteration: Int,
    iterationId: Uuid,
    downtime: Duration,
    attempts: Int,
    connectedTo: DaemonProcessInfo,
  ) {}

  fun reportDisconnected(
    iteration: Int,
    iterationId: Uuid,
    uptime: Duration,
    disconnectedFrom: DaemonProcessInfo,
  ) {}
}
