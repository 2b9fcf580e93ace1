package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.common.nonFatalOrThrow
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.states.AgentState
import com.jetbrains.toolbox.gateway.states.StandardAgentState
import com.jetbrains.toolbox.i18n.notr
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import org.tinylog.kotlin.Logger

/**
 * An abstract base class for managing connections to development environments.
 * Provides state management and connection job handling.
 */
internal abstract class AbstractEnvironmentConnection(
  protected val devEnvironment: DevEnvironment,
  private val agentState: MutableStateFlow<AgentState>,
  private val descriptionState: MutableStateFlow<EnvironmentDescription>,
  outerScope: CoroutineScope,
) : EnvironmentConnection {

  /**
   * The ID of the development environment associated with this connection.
   */
  protected val devEnvironmentId: DevEnvironmentId = devEnvironment.id

  /**
   * Parent job of all work belonging to this connection; a child of the outer scope's job.
   */
  final override val environmentConnectionJob: CompletableJob = Job(outerScope.coroutineContext.job)

  /**
   * Handler of all uncaught exceptions that might be thrown throughout the environment connection life.
   */
  private val exceptionInterceptor = CoroutineExceptionHandler { _, throwable ->
    Logger.error(throwable, "Uncaught exception in environment connection: $devEnvironmentId")
  }

  /**
   * The context of [environmentConnectionScope]: the outer context plus [environmentConnectionJob] and [exceptionInterceptor].
   */
  protected val coroutineContext = outerScope.coroutineContext + environmentConnectionJob + exceptionInterceptor

  /**
   * The scope used for managing coroutines specific to the environment connection.
   * This scope is derived from [coroutineContext].
   */
  protected val environmentConnectionScope = CoroutineScope(coroutineContext)

  /**
   * A [CompletableDeferred] instance that is completed when the connection is manually canceled with [cancel]
   */
  private val manualCancellation = CompletableDeferred<Unit>()

  /**
   * A [CompletableDeferred] that is a child of [environmentConnectionJob], so it is cancelled together with the connection.
   */
  protected val emergencyExit = CompletableDeferred<Unit>(environmentConnectionJob)

  /**
   * Lazy and started in outerScope rather than the connection scope, so nothing connects until
   * result is awaited or started, and cancelling the connection scope does not cancel this
   * deferred itself.
   */
  override val result: Deferred<ConnectionResult> = outerScope.async(start = CoroutineStart.LAZY) {
    val connectionDeferred = environmentConnectionScope.async {
      connect()
    }

    // Whichever finishes first decides the result. The manual-cancellation clause is listed first,
    // and select prefers the first ready clause, so Cancelled wins if both are ready.
    val res = select {
      manualCancellation.onAwait {
        ConnectionResult.Cancelled
      }

      connectionDeferred.onAwait {
        it
      }
    }

    res.also { result ->
      // Tear down the connection scope unless the connection succeeded
      if (result !is ConnectionResult.Success) environmentConnectionScope.cancel()
      if (result is ConnectionResult.Success) {
        // Runs in outerScope, so result completes without waiting for the connected actions.
        outerScope.launch {
          result.connectedActions(this@AbstractEnvironmentConnection)
        }
      }
    }
  }

  /**
   * Becomes true only through cancel() and then stays true.
   */
  override fun cancelledManually(): Boolean = manualCancellation.isCompleted

  /**
   * manualCancellation is completed before the scope is cancelled, so the pending select reports
   * Cancelled instead of the cancelled connection work.
   */
  override fun cancel() {
    manualCancellation.complete(Unit)
    // Also cancel the scope so running connection work stops at its next suspension point
    environmentConnectionScope.cancel()
  }

  /**
   * Suspends until either [environmentConnectionJob] or [emergencyExit] completes.
   */
  final override suspend fun awaitConnectionTermination(): Unit = select {
    // Each clause body is empty because only the completion itself matters.
    environmentConnectionJob.onJoin {
    }
    emergencyExit.onJoin {
    }
  }

  /**
   * An abstract method that performs the actual connection logic.
   * This must be implemented by subclasses to define the deployment steps.
   *
   * @return [ConnectionResult] indicating the outcome of the connection attempt.
   */
  abstract suspend fun connectImpl(): ConnectionResult

  /**
   * Non-fatal exceptions are turned into Error state, an error description and a Fatal result.
   * Anything nonFatalOrThrow rethrows propagates without those updates.
   */
  suspend fun connect(): ConnectionResult {
    try {
      agentState.value = StandardAgentState.Connecting
      val res = connectImpl()
      agentState.value = StandardAgentState.Connected
      // Replaces any earlier error description once connectImpl returns.
      descriptionState.value = EnvironmentDescription.General(notr(""))
      return res
    } catch (e: Throwable) {
      val error = e.nonFatalOrThrow()
      agentState.value = StandardAgentState.Error
      descriptionState.value = EnvironmentDescription.Error(error)
      Logger.error(error, "Exception during deployment in environment: $devEnvironmentId, error will be shown in UI")
    }
    return ConnectionResult.Fatal
  }

}
