package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.rpc.TransportStatistics
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.StateFlow

/**
 * Represents the connection state and operations for a development environment.
 */
interface EnvironmentConnection {
  /**
   * Parent job of all work belonging to this connection. awaitConnectionTermination returns once
   * this job completes, so completing or cancelling it ends that wait.
   */
  val environmentConnectionJob: CompletableJob

  /**
   * A [Deferred] instance that is completed when the connection terminates with any [ConnectionResult]
   */
  val result: Deferred<ConnectionResult>

  /**
   * Returns the transport statistics for this connection.
   */
  val transportStats: StateFlow<TransportStatistics?>

  /**
   * Cancels the connection to the environment.
   */
  fun cancel()

  /**
   * Checks if the connection was cancelled manually.
   *
   * @return `true` if the connection was cancelled manually, `false` otherwise.
   */
  fun cancelledManually(): Boolean

  /**
   * Waits for the connection to terminate in whatever way.
   */
  suspend fun awaitConnectionTermination()

}
