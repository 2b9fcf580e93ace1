package com.jetbrains.daemon.client

import io.ktor.client.HttpClient
import kotlinx.coroutines.flow.StateFlow

/**
 * Provides stateful access to the current daemon.
 */
interface DaemonClient : AutoCloseable {
  /**
   * The state of the connection to the daemon.
   */
  val connectionState: StateFlow<DaemonConnectionState>

  /**
   * Suspends until the daemon connection is established.
   */
  suspend fun awaitConnected()
  /**
   * HTTP client for the daemon's API; use awaitConnected first when a live connection is needed.
   */
  val apiHttpClient: HttpClient
}
