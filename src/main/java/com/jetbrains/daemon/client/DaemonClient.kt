package com.jetbrains.daemon.client

import com.jetbrains.app.daemon.client.DaemonClientImpl
import com.jetbrains.app.daemon.client.DaemonExtractor
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag
import com.jetbrains.daemon.client.main.DaemonEventReporter
import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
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

  companion object {
    /**
     * Starts a client that launches the daemon (the installed one, else the one [extractor] unpacks)
     * and keeps reconnecting until it is closed; [eventReporters] hear every attempt.
     */
    fun daemonClient(
      attachDebugger: Boolean,
      eventReporters: List<DaemonEventReporter>,
      extractor: DaemonExtractor,
    ): DaemonClient = DaemonClientImpl(
      Logger.tag("DaemonClient"),
      attachDebugger,
      extractor,
      CoroutineScope(SupervisorJob() + Dispatchers.Default),
      eventReporters,
    )
  }
}
