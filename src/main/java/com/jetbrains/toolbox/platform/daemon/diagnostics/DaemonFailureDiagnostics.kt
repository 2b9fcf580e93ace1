/*
 * Immutable record of one daemon failure, carried by failure events to their collectors.
 */
package com.jetbrains.toolbox.platform.daemon.diagnostics

import java.time.Instant

data class DaemonFailureDiagnostics(
  val kind: DaemonFailureKind,
  val daemonVersion: String?,
  val exitCode: Int?,
  val reason: String,
  val timestamp: Instant
)
