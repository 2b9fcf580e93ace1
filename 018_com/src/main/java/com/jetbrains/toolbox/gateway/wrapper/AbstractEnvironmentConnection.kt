/*
 * Runs a subclass's connectImpl inside its own child job and scope, publishing Connecting,
 * Connected or Error to the shared agent and description states. The outcome is exposed through a
 * lazily started result that races the connection against manual cancellation. A manual cancel
 * resolves the race as success. Any non-success result cancels the scope at once, while a success
 * keeps the scope alive until the result's own job finishes.
 */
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
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.selects.select
import org.tinylog.kotlin.Logger

internal abstract class AbstractEnvironmentConnection(
  protected val devEnvironment: DevEnvironment,
  private val agentState: MutableStateFlow<AgentState>,
  private val descriptionState: MutableStateFlow<EnvironmentDescription>,
  outerScope: CoroutineScope,
) : EnvironmentConnection {
  protected val devEnvironmentId = devEnvironment.id
  override val connectionJob: CompletableJob = Job(outerScope.coroutineContext.job)
  private val exceptionInterceptor = CoroutineExceptionHandler { _, throwable ->
    Logger.error(throwable) { "Unhandled exception in connection to environment: $devEnvironmentId" }
  }
  /**
   * This is true only after cancel() has run, since nothing else completes manualCancellation.
   */
  override fun cancelledManually(): Boolean = manualCancellation.isCompleted

  /**
   * connectionJob comes last and replaces the outer job, so coroutines in scope become its
   * children. Their uncaught exceptions go to the logger instead of the outer handler.
   */
  protected val coroutineContext = outerScope.coroutineContext + connectionJob + exceptionInterceptor
  protected val scope = CoroutineScope(coroutineContext)
  private val manualCancellation = CompletableDeferred<Unit>()
  /**
   * As a child of connectionJob, this deferred is cancelled along with it. A job cannot finish
   * normally while a child is incomplete.
   */
  protected val emergencyExit = CompletableDeferred<Unit>(connectionJob)
  /**
   * The cancellation is recorded before the scope is cancelled, so the select in result sees it
   * and cancelledManually reports true. Cancelling the scope then cancels connectionJob and the
   * running connect.
   */
  override fun cancel() {
    manualCancellation.complete(Unit)
    scope.cancel()
  }

  override suspend fun awaitConnectionTermination() {
    // This returns as soon as either connectionJob finishes or emergencyExit completes, whichever
    // happens first.
    select {
      connectionJob.onJoin {}
      emergencyExit.onJoin {}
    }
  }

  /**
   * Started in outerScope, so cancelling the connection's own scope does not cancel this
   * computation.
   */
  override val result: Deferred<ConnectionResult> = outerScope.async(start = CoroutineStart.LAZY) {
    val connectionDeferred = scope.async {
      connect()
    }
    // If both clauses are ready together, select takes the first one, so a manual cancel wins.
    val res = select {
      manualCancellation.onAwait {
        ConnectionResult.Success()
      }
      connectionDeferred.onAwait { it }
    }
    if (res !is ConnectionResult.Success) {
      scope.cancel()
    }
    // The scope stays alive while the result's job runs. A failed join is logged, and the scope is
    // cancelled either way.
    if (res is ConnectionResult.Success) outerScope.launch {
      try {
        res.result.join()
      }
      catch (e: Throwable) {
        val nonFatal = nonFatalOrThrow(e)
        Logger.error { "Failed to join result job in environment: $devEnvironmentId, $nonFatal" }
      }
      scope.cancel()
    }

    return@async res
  }


  abstract suspend fun connectImpl(): ConnectionResult

  @Suppress("ToolboxInterfaceIsPublic")
  suspend fun connect(): ConnectionResult {
    return try {
      agentState.value = StandardAgentState.Connecting
      connectImpl().also {
        agentState.value = StandardAgentState.Connected
        descriptionState.value = EnvironmentDescription.General(notr(""))
      }
    }
    catch (e: Throwable) {
      // The error is published to the UI state and then turned into Fatal instead of being thrown.
      val nonFatal = nonFatalOrThrow(e)
      agentState.value = StandardAgentState.Error
      descriptionState.value = EnvironmentDescription.Error(nonFatal)
      Logger.error(nonFatal, "Exception during deployment in environment: $devEnvironmentId, error will be shown in UI")
      ConnectionResult.Fatal
    }
  }
}
