/*
 * Handles one connect or disconnect request for an environment wrapper. Connecting loops until
 * cancelled: each pass waits out a backoff, starts a connection with any pending redeploy flag,
 * and on success publishes the raw interfaces and deployment target, launches a disconnect-reason
 * watcher, then waits for termination before reconnecting. Disconnecting terminates the connection
 * and resets the agent state and description.
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.api.remoteDev.states.EnvironmentDescription
import com.jetbrains.toolbox.gateway.states.StandardAgentState
import com.jetbrains.toolbox.i18n.notr

import java.util.concurrent.CancellationException

import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.launch

import org.tinylog.kotlin.Logger

internal class ConnectionLoop(private val wrapper: JavaPluginApiEnvironmentWrapper) {
  suspend fun invoke(connect: Boolean) {
    Logger.info { "${wrapper.name.value} changed: should stay alive set to $connect" }

    if (connect) {
      connectUntilCancelled()
    }
    else {
      wrapper.terminateConnection()
    }

    // Reached only after terminating: the connect loop never returns and exits only by exception.
    wrapper.agentState.value = StandardAgentState.Disconnected
    wrapper.agentDescriptionState.value = EnvironmentDescription.General(notr(""))
  }

  private suspend fun connectUntilCancelled() {
    // Backoff grows linearly: after three straight failures the next attempt waits 90 seconds.
    var failedAttempts = 0
    while (true) {
      // Back off 30 seconds for every consecutive failed attempt
      delay((failedAttempts * 30).seconds)

      Logger.info("Connecting to environment ${wrapper.id}")
      // Reads and clears the redeploy request in one atomic step, so only one attempt consumes it.
      val redeploy = wrapper.redeployFlow.getAndUpdate { false }
      val connection = wrapper.startConnection(redeploy)
      val result = try {
        connection.result.await()
      }
      catch (e: CancellationException) {
        throw e
      }
      catch (e: Throwable) {
        Logger.warn(e, "Exception during deployment")
        ConnectionResult.Fatal
      }

      when (result) {
        is ConnectionResult.Success -> {
          Logger.info("Successfully connected to environment ${wrapper.id}")
          wrapper.rawInterfacesState.value = result.rawInterfaces
          val os = result.rawInterfaces.settingsService.getEnvironmentInfo()
          wrapper.forcedDeploymentTarget.value = with(wrapper) { os.osDto.type.toDeploymentTarget() }

          wrapper.environmentScope.launch {
            DisconnectReasonWatcher(result, wrapper).watch()
          }

          connection.awaitConnectionTermination()
          wrapper.rawInterfacesState.value = null
          failedAttempts = 0
        }
        is ConnectionResult.Failure -> {
          failedAttempts = when {
            connection.cancelledManually() || result is ConnectionResult.Redeploy -> 0
            else -> failedAttempts + 1
          }

          wrapper.redeployFlow.value = result is ConnectionResult.Redeploy
        }
      }
    }
  }

}
