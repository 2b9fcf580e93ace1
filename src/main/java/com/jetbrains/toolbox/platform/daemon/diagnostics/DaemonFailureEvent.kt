/*
 * An event is either a failure with its diagnostics or a single recovery marker.
 */
package com.jetbrains.toolbox.platform.daemon.diagnostics

sealed interface DaemonFailureEvent {
  data class Failure(val diagnostics: DaemonFailureDiagnostics) : DaemonFailureEvent
  object Recovered : DaemonFailureEvent
}
