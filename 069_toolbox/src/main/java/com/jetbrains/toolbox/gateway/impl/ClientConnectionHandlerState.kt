/*
 * Handles one client's request to connect to a development environment over a typed websocket. It
 * decodes the requested provider and environment ids, waits for the provider to finish loading,
 * then follows that environment's state and hands each non-null value to the SSH auth session
 * collector. A replayed refresh flow and auth session callbacks clear the Toolbox issue shown to
 * the client. A missing provider or environment sends a fatal problem and closes the client. The
 * forwarded connection handle, if set, is closed when the client disconnects or the handling job
 * ends.
 */
package com.jetbrains.toolbox.gateway.impl

import com.intellij.station.comms.common.api.HttpContext
import com.intellij.station.comms.common.api.TypedWebsocketClient
import com.intellij.station.comms.common.services.remoteDev.ClientToToolboxMessage
import com.intellij.station.comms.common.services.remoteDev.ToolboxToClientMessage
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.WindowManager
import com.jetbrains.toolbox.api.remoteDev.connection.ForwardedConnectionHandle
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.openssh.SshAuthenticationManager
import com.jetbrains.toolbox.gateway.utils.DevEnvironmentManagerExtensions.environmentState
import com.jetbrains.toolbox.gateway.utils.DevEnvironmentManagerExtensions.findProvider
import com.jetbrains.toolbox.i18n.I18nManager
import java.net.URLDecoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

internal class ClientConnectionHandlerState(
  val targetEnvironment: ClientToToolboxMessage.ConnectionRequest, // request from client
  envManager: DevEnvironmentManager,
  private val sshAuthManager: SshAuthenticationManager,
  private val windowManager: WindowManager,
  private val uiGlobalState: UIGlobalState,
  globalScope: CoroutineScope,
  private val clientScope: CoroutineScope,
  private val client: TypedWebsocketClient<ClientToToolboxMessage, ToolboxToClientMessage>,
  val httpContext: HttpContext,
  i18n: I18nManager,
) {
  private var forwardedConnectionHandle: ForwardedConnectionHandle? = null
  /**
   * replay = 1 plus the initial tryEmit means the collector launched in init gets a value right
   * away, so sendNoProblem runs once at startup.
   */
  private val linkRefreshFlow: MutableSharedFlow<Unit> = MutableSharedFlow<Unit>(
    replay = 1,
  ).apply { tryEmit(Unit) }
  private val issueTracker: ClientConnectionIssueTracker = ClientConnectionIssueTracker(targetEnvironment, i18n, clientScope)

  init {
    clientScope.launch {
      linkRefreshFlow.collectLatest { sendNoProblem() }
    }

    clientScope.launch {
      // Suspends until isConnected turns false, so the handle is closed only after the client is
      // gone.
      client.isConnected.first { connected -> !connected }
      forwardedConnectionHandle?.close()
    }

    // Ids arrive URL-encoded, e.g. "a%3Ab" decodes to "a:b", and must be decoded before building
    // the typed ids.
    val decodedEnvIdParam = URLDecoder.decode(targetEnvironment.environmentId, "UTF-8")
    val decodedProviderIdParam = URLDecoder.decode(targetEnvironment.pluginId, "UTF-8")

    val providerId = DevEnvironmentProviderId(decodedProviderIdParam)
    val envId = DevEnvironmentId(providerId, decodedEnvIdParam)

    clientScope.launch {
      val provider = envManager.findProvider(providerId)
      if (provider == null) {
        reportFatalProblem("Cannot find provider for the environment (pluginId=$providerId)")
        return@launch
      }

      // wait until the provider has finished loading its environments
      provider.isLoading.first { value -> !value }

      val targetEnvironmentFlow = envManager.environmentState(envId)
      // collectLatest cancels the handling of the previous environment value whenever a new one
      // arrives. A null value reports a fatal problem and skips that value without ending the
      // collection.
      targetEnvironmentFlow.collectLatest { env ->
        if (env == null) {
          reportFatalProblem("Target environment ${envId.providerId}:${envId.environmentId} not found")
          return@collectLatest
        }
        Logger.info("Target environment $env is going to be handled")

        handleDevEnvironment(envId, env)
      }
    }.invokeOnCompletion { ex ->
      forwardedConnectionHandle?.close()

      // ex is non-null on failure or cancellation. The report is launched in globalScope because
      // clientScope may already be cancelled here, and only if the client can still receive it.
      if (ex != null) {
        Logger.error(ex, "Client connection handler for $targetEnvironment failed")
        if (client.isConnected.value) {
          globalScope.launch { reportFatalProblem("Connection to the client is lost") }
        }
      }
    }
  }

  private fun sendNoProblem() {
    issueTracker.clearToolboxIssue()
  }

  /**
   * Builds the main action that opens this environment's window, run in clientScope.
   */
  private fun getViewInToolboxAction(envId: DevEnvironmentId): ProblemFix {
    return ProblemFix("View in Toolbox", { clientScope.launch { windowManager.openEnvironment(envId) } }, isMainAction = true)
  }

  /**
   * Sends the problem before closing, so it still goes out over the open socket.
   */
  suspend fun reportFatalProblem(message: String) {
    val report = ToolboxToClientMessage.fatalProblem(message)
    client.send(report)
    client.close()
  }

  private suspend fun handleDevEnvironment(envId: DevEnvironmentId, env: DevEnvironment) {
    // coroutineScope suspends until the launched collection ends, letting collectLatest cancel it
    // on an environment change.
    coroutineScope {
      launch {
        sshAuthManager.collectAuthSessionForEnvironment(envId) {
          sendNoProblem()
        }
      }
    }
  }

}
