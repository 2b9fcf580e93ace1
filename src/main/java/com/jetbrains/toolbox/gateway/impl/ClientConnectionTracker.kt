package com.jetbrains.toolbox.gateway.impl

import com.intellij.station.comms.common.api.HttpContext
import com.intellij.station.comms.common.services.remoteDev.ClientToToolboxMessage
import com.jetbrains.toolbox.AppRestartInhibitor
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.platform.plugins.ActivePluginConnections
import com.jetbrains.toolbox.station.comms.services.DiscoveryService
import com.jetbrains.toolbox.station.comms.services.IdeConnection
import com.jetbrains.toolbox.station.comms.services.StationServicesClientProvider
import java.net.URLDecoder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.update

/**
 * The JetBrains Clients connected to Toolbox for remote development: each one asked, over its socket
 * (whose request is [ClientConnection.httpContext]), for the IDE of an environment. While any client
 * is connected, the application does not restart, and the plugin of its environment counts as busy.
 */
class ClientConnectionTracker(
  private val discoveryService: DiscoveryService,
  private val stationServicesClientProvider: StationServicesClientProvider,
  private val appRestartInhibitor: AppRestartInhibitor,
) : ActivePluginConnections {
  /**
   * One connected client and the environment IDE it asked for.
   */
  class ClientConnection(val httpContext: HttpContext, val targetEnvironment: ClientToToolboxMessage.ConnectionRequest) {
    // The request carries its ids URL-encoded.
    internal val pluginId: String = URLDecoder.decode(targetEnvironment.pluginId, "UTF-8")
    internal val environmentId: String = URLDecoder.decode(targetEnvironment.environmentId, "UTF-8")
  }

  private val connections = MutableStateFlow<List<ClientConnection>>(emptyList())

  private val _currentConnectionsCountFlow = MutableStateFlow(0)
  val currentConnectionsCountFlow: StateFlow<Int> = _currentConnectionsCountFlow

  private val _pluginIdsWithConnections = MutableStateFlow<Set<String>>(emptySet())
  override val pluginIdsWithConnections: StateFlow<Set<String>> = _pluginIdsWithConnections

  /**
   * Tracks the client of [httpContext] that asked for [targetEnvironment] while [session] runs, and
   * keeps the application from restarting meanwhile.
   */
  suspend fun <T> track(
    httpContext: HttpContext,
    targetEnvironment: ClientToToolboxMessage.ConnectionRequest,
    session: suspend (ClientConnection) -> T,
  ): T {
    val connection = ClientConnection(httpContext, targetEnvironment)
    appRestartInhibitor.preventRestart(connection)
    synchronized(connections) {
      connections.update { it + connection }
      _currentConnectionsCountFlow.value = connections.value.size
      _pluginIdsWithConnections.value = connections.value.mapTo(mutableSetOf()) { it.pluginId }
    }
    try {
      return session(connection)
    } finally {
      synchronized(connections) {
        connections.update { it - connection }
        _currentConnectionsCountFlow.value = connections.value.size
        _pluginIdsWithConnections.value = connections.value.mapTo(mutableSetOf()) { it.pluginId }
      }
      appRestartInhibitor.enableRestart(connection)
    }
  }

  fun tryFindConnection(devEnvironmentId: DevEnvironmentId, remoteChannelId: String): ClientConnection? =
    connections.value.find { it.matches(devEnvironmentId, remoteChannelId) }

  /**
   * Waits until a client for [remoteChannelId] of [devEnvironmentId] is connected.
   */
  suspend fun awaitConnection(devEnvironmentId: DevEnvironmentId, remoteChannelId: String): ClientConnection =
    connections.mapNotNull { list -> list.find { it.matches(devEnvironmentId, remoteChannelId) } }.first()

  /**
   * The connection of the client that announced itself on discovery as [ideConnection].
   */
  fun tryFindConnectionByIdeId(ideConnection: IdeConnection): ClientConnection? =
    connections.value.find { discoveryService.getIdeConnectionOrNull(it.httpContext)?.connectionId == ideConnection.connectionId }

  fun tryFindConnectionsByPluginId(pluginId: String): List<ClientConnection> =
    connections.value.filter { it.pluginId == pluginId }

  private fun ClientConnection.matches(devEnvironmentId: DevEnvironmentId, remoteChannelId: String): Boolean =
    pluginId == devEnvironmentId.providerId.value &&
      environmentId == devEnvironmentId.environmentId &&
      targetEnvironment.targetIde == remoteChannelId
}
