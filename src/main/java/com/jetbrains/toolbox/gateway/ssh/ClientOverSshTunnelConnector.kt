package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.api.remoteDev.connection.ForwardedConnection
import com.jetbrains.toolbox.api.remoteDev.connection.ForwardedConnectionHandle
import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector
import com.jetbrains.toolbox.common.extensions.addFragmentParameter
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.EnvironmentVisibilityManager
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandle
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandleImpl
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandleManager
import com.jetbrains.toolbox.jbclient.clientLink.JBClientCreationInfo
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.network.httpServer.BuiltInServer
import com.jetbrains.toolbox.tools.model.ToolRemoteDevStatus
import java.net.InetAddress
import java.net.URI
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.tinylog.kotlin.Logger

internal fun URI.addRemoteIdentity(devEnvironmentName: String): URI{
  // The greedy match strips everything through the last '@', so "u@x@host" becomes "host".
  val remoteIdentity = devEnvironmentName.replace(Regex("(.*)@"), "")
  return this.addFragmentParameter("remoteId", remoteIdentity)
}

/**
 * Connects a JetBrains Client to a remote IDE through the environment's tunnel: the IDE's join-link
 * port is forwarded to the loopback address here, and the client is launched with a link to the
 * program's own server (/gateway/clientLink), over which it gets the forwarded join link and its
 * updates as the host status changes.
 */
class ClientOverSshTunnelConnector(
  private val builtInServer: BuiltInServer,
  private val devEnvironmentId: DevEnvironmentId,
  private val devEnvironmentNames: StateFlow<String>,
  private val initialHostStatus: ToolRemoteDevStatus.IntelliJ,
  private val hostStatusFlow: Flow<List<ToolRemoteDevStatus.IntelliJ>>,
  private val tunnelConnectors: StateFlow<HostTunnelConnector?>,
  private val handleManager: JBClientConnectionHandleManager,
  private val visibilityManager: EnvironmentVisibilityManager,
  statisticsManager: StatisticsManager,
  private val coroutineScope: CoroutineScope,
) {
  private var forwardedConnectionHandle: ForwardedConnectionHandle? = null
  private var forwardedConnection: ForwardedConnection? = null

  suspend fun connect(): JBClientConnectionHandle {
    val uid = Uuid.random().toString()
    val localAgentConnectionUri = URI("ws", null, builtInServer.address.hostAddress, builtInServer.port, "/gateway/clientLink", "uid=$uid", null)
    val handle = try {
      handleManager.createConnectionHandle(
        JBClientCreationInfo(
          uid = uid,
          localAgentConnectionUri = localAgentConnectionUri,
          backendConnectionUri = forwardedJoinLink(initialHostStatus.joinLink),
          version = ToolCounterpart.IntelliJToolCounterpart.create(initialHostStatus.buildNumber)
        )
      )
    } catch (t: Throwable) {
      forwardedConnectionHandle?.close()
      throw t
    }
    Logger.info("Connecting client $uid to $devEnvironmentId through the tunnel")
    (handle as? JBClientConnectionHandleImpl)?.launchVersionedProcess()

    coroutineScope.launch {
      // The environment counts as having a backend connection for as long as the client link lasts.
      visibilityManager.notifyBackendConnection(devEnvironmentId).use {
        val linkUpdates = launch {
          var joinLink = initialHostStatus.joinLink
          hostStatusFlow.collect { statuses ->
            // The first process of the channel, as the launch took it.
            val status = statuses.firstOrNull() ?: return@collect
            if (status.joinLink != joinLink) {
              joinLink = status.joinLink
              (handle as? JBClientConnectionHandleImpl)?.updateJoinLink(forwardedJoinLink(joinLink), false)
            }
          }
        }
        try {
          handle.awaitClose()
        } finally {
          linkUpdates.cancel()
          forwardedConnectionHandle?.close()
        }
      }
    }
    return handle
  }

  /**
   * The join link pointed at the loopback end of the forwarded port; the port is forwarded again only
   * when the IDE's remote port changes.
   */
  private suspend fun forwardedJoinLink(joinLink: String): URI {
    val originalUri = URI(joinLink)
    val loopbackAddress = InetAddress.getLoopbackAddress()
    if (forwardedConnectionHandle == null || forwardedConnection?.remotePort != originalUri.port) {
      forwardedConnectionHandle?.close()
      // Name resolution may block, so it runs on the IO dispatcher
      val address = withContext(Dispatchers.IO) { InetAddress.getByName(originalUri.host) }
      // Until the environment's connection publishes its tunnel connector, this waits for it.
      val handle = tunnelConnectors.filterNotNull().first()
        .forwardIdePort(HostTunnelConnector.Protocol.TCP, address, originalUri.port, loopbackAddress)
      forwardedConnectionHandle = handle
      forwardedConnection = handle.getForwardedConnection()
    }
    return URI("tcp", null, loopbackAddress.hostAddress, forwardedConnection!!.localPort, originalUri.path, originalUri.query, originalUri.fragment)
      .addRemoteIdentity(devEnvironmentNames.value)
  }
}
