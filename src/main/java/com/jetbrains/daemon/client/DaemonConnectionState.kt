package com.jetbrains.daemon.client

/**
 * Whether the daemon answers; a connected daemon tells its version.
 */
sealed interface DaemonConnectionState {
  data class Connected(val version: String) : DaemonConnectionState

  data object Disconnected : DaemonConnectionState
}
