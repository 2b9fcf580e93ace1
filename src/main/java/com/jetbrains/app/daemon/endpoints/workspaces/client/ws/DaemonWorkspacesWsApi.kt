package com.jetbrains.app.daemon.endpoints.workspaces.client.ws

import com.jetbrains.app.daemon.client.DaemonClient
import com.jetbrains.app.daemon.endpoints.runtime.client.clientWebSocket
import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.OpenMethod
import com.jetbrains.app.daemon.endpoints.workspaces.shared.model.Workspace
import com.jetbrains.app.daemon.endpoints.workspaces.shared.ws.OpenWorkspaceMessage
import com.jetbrains.app.daemon.endpoints.workspaces.shared.ws.WorkspaceOpenMethods
import io.ktor.client.HttpClient
import io.ktor.http.encodeURLPathPart
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.serialization.builtins.ListSerializer

/**
 * The daemon's workspace streams: each message of a list stream is the whole current list. A call
 * returns when its block does.
 */
interface DaemonWorkspacesWsApi {
  suspend fun workspaces(block: suspend (ReceiveChannel<List<Workspace>>) -> Unit)

  suspend fun openMethods(workspaceId: String, block: suspend (ReceiveChannel<List<OpenMethod>>) -> Unit)

  suspend fun openMethodsByWorkspace(block: suspend (ReceiveChannel<List<WorkspaceOpenMethods>>) -> Unit)

  /** Asks the daemon to open the workspace with the open method; [block] receives its answers. */
  suspend fun open(workspaceId: String, openMethodId: String, block: suspend (ReceiveChannel<OpenWorkspaceMessage>) -> Unit)
}

/**
 * onRetry is handed unchanged to clientWebSocket; DaemonClient supplies one that awaits
 * reconnection.
 */
internal class DaemonWorkspacesWsApiImpl(
  private val httpClient: HttpClient,
  private val onRetry: suspend () -> Unit,
) : DaemonWorkspacesWsApi {
  override suspend fun workspaces(block: suspend (ReceiveChannel<List<Workspace>>) -> Unit) =
    httpClient.clientWebSocket("/workspaces/ws", ListSerializer(Workspace.serializer()), onRetry, block)

  override suspend fun openMethods(workspaceId: String, block: suspend (ReceiveChannel<List<OpenMethod>>) -> Unit) =
    httpClient.clientWebSocket(
      "/workspaces/${workspaceId.encodeURLPathPart()}/open-methods/ws",
      ListSerializer(OpenMethod.serializer()),
      onRetry,
      block,
    )

  override suspend fun openMethodsByWorkspace(block: suspend (ReceiveChannel<List<WorkspaceOpenMethods>>) -> Unit) =
    httpClient.clientWebSocket("/workspaces/open-methods/ws", ListSerializer(WorkspaceOpenMethods.serializer()), onRetry, block)

  override suspend fun open(workspaceId: String, openMethodId: String, block: suspend (ReceiveChannel<OpenWorkspaceMessage>) -> Unit) =
    httpClient.clientWebSocket(
      "/workspaces/${workspaceId.encodeURLPathPart()}/open/${openMethodId.encodeURLPathPart()}/ws",
      OpenWorkspaceMessage.serializer(),
      onRetry,
      block,
    )
}

// Before each retry, wait until the daemon connection is up again.
fun DaemonClient.daemonWorkspacesWsApi(): DaemonWorkspacesWsApi = DaemonWorkspacesWsApiImpl(apiHttpClient) { awaitConnected() }
