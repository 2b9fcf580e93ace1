/*
 * Tracks one client's request to connect to a dev environment and holds what the other handlers
 * share for that connection. Construction starts three coroutines in clientScope: the client
 * message loop, the link refresh loop and the handling of the requested environment. The
 * environment handler, the process watchers and the tunnel updater all read and write this object:
 * the forwarded connection handle, the link refresh signal, the issue tracker and the websocket
 * client. When the environment handling ends for any reason, the open tunnel is closed; on
 * failure, connection-lost handling may follow.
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
import com.jetbrains.toolbox.gateway.EnvironmentVisibilityManager
import com.jetbrains.toolbox.gateway.ssh.ToolboxSshPromptHandlerFactory
import com.jetbrains.toolbox.i18n.I18nManager

import java.net.URLDecoder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

import org.tinylog.kotlin.Logger

class ClientConnectionHandlerState(
    val targetEnvironment: ClientToToolboxMessage.ConnectionRequest,
    envManager: DevEnvironmentManager,
    internal val toolboxSshPromptHandlerFactory: ToolboxSshPromptHandlerFactory,
    internal val windowManager: WindowManager,
    internal val uiGlobalState: UIGlobalState,
    globalScope: CoroutineScope,
    private val clientScope: CoroutineScope,
    internal val client: TypedWebsocketClient<ClientToToolboxMessage, ToolboxToClientMessage>,
    val httpContext: HttpContext,
    val visibilityManager: EnvironmentVisibilityManager,
    i18n: I18nManager,
) {
    /**
     * Set and replaced by ForwardedConnectionUpdater when a tunnel is opened, and closed here once
     * the environment handling coroutine completes.
     */
    internal var forwardedConnectionHandle: ForwardedConnectionHandle? = null

    // Holds one pending emission from the start, so collectors produce a link right away
    internal val linkRefreshFlow = MutableSharedFlow<Unit>(replay = 1).apply { tryEmit(Unit) }

    /**
     * Reports problems for this connection and clears them; shared by every handler that takes
     * this state.
     */
    internal val issueTracker = ClientConnectionIssueTracker(targetEnvironment, i18n, clientScope)

    init {
        clientScope.launch { client.runClientLoop(this@ClientConnectionHandlerState) }
        clientScope.launch { runLinkRefreshLoop(this@ClientConnectionHandlerState) }

        // Both IDs arrive URL-encoded in the request and are decoded as UTF-8 before use, so "%2F"
        // becomes "/".
        val environmentId = URLDecoder.decode(targetEnvironment.environmentId, "UTF-8")
        val providerId = URLDecoder.decode(targetEnvironment.pluginId, "UTF-8")
        val providerId2 = DevEnvironmentProviderId(providerId)
        val devEnvironmentId = DevEnvironmentId(providerId2, environmentId)

        clientScope.launch {
            handleEnvironmentRequest(envManager, providerId2, devEnvironmentId, this@ClientConnectionHandlerState)
        }.invokeOnCompletion { ex ->
            forwardedConnectionHandle?.close()

            // ex is non-null on cancellation as well as on failure, so both paths log and may
            // report a lost connection.
            if (ex != null) {
                Logger.error(ex, "Client connection handler for $targetEnvironment failed")

                if (client.isConnected.value) {
                    // Launched in globalScope, so this handling does not belong to clientScope.
                    globalScope.launch { client.handleConnectionLost(this@ClientConnectionHandlerState) }
                }
            }
        }
    }

    /**
     * Clears the Toolbox issue, which is how callers signal that the connection is healthy again.
     */
    internal fun sendNoProblem() {
        issueTracker.clearToolboxIssue()
    }

    /**
     * Builds a fix that opens the given environment in Toolbox on clientScope when chosen.
     */
    internal fun getViewInToolboxAction(environmentId: DevEnvironmentId): ProblemFix {
        return ProblemFix("View in Toolbox", {
            clientScope.launch { environmentId.openInToolbox(this@ClientConnectionHandlerState) }
        }, true)
    }

    suspend fun reportFatalProblem(message: String) {
        val message = ToolboxToClientMessage.fatalProblem(message)
        // The fatal problem is sent before the client is closed, so the message can still reach
        // the client.
        client.send(message)
        client.close()
    }

    /**
     * coroutineScope makes this return only after every child started by runDevEnvironment has
     * finished.
     */
    internal suspend fun DevEnvironmentId.handleDevEnvironment(devEnvironment: DevEnvironment): Unit = coroutineScope {
        devEnvironment.runDevEnvironment(this@ClientConnectionHandlerState, this@handleDevEnvironment)
    }
}
