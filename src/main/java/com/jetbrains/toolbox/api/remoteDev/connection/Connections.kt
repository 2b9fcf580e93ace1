package com.jetbrains.toolbox.api.remoteDev.connection

import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The two streams of a connection to the Toolbox agent inside an environment.
 */
class AgentConnection(val input: InputStream, val output: OutputStream)

/**
 * Opens connections to the agent; closing the handle ends the last one.
 */
interface AgentConnectionHandle {
  suspend fun getAgentConnection(): AgentConnection

  suspend fun close()
}

/**
 * A port of the environment forwarded to [localPort] on this machine.
 */
data class ForwardedConnection(val localPort: Int, val remotePort: Int)

/**
 * A forwarded port; closing the handle stops the forwarding.
 */
interface ForwardedConnectionHandle {
  suspend fun getForwardedConnection(): ForwardedConnection

  fun close()
}

/**
 * Forwards ports of an environment's host to this machine.
 */
fun interface HostTunnelConnector {
  enum class Protocol {
    TCP,
  }

  /**
   * Forwards [remotePort] of [remoteAddress], as seen from the environment's host, to a port of
   * [localAddress] here.
   */
  fun forwardIdePort(
    protocol: Protocol,
    remoteAddress: InetAddress,
    remotePort: Int,
    localAddress: InetAddress,
  ): ForwardedConnectionHandle

  /**
   * Reaches an agent listening on [remotePort] of the host's loopback: each connection forwards
   * the port and connects to its local end.
   */
  fun forwardAgentPort(remotePort: Int): AgentConnectionHandle = object : AgentConnectionHandle {
    private var forwarded: ForwardedConnectionHandle? = null
    private var socket: Socket? = null

    override suspend fun getAgentConnection(): AgentConnection {
      val loopback = InetAddress.getLoopbackAddress()
      withContext(Dispatchers.IO) { socket?.close() }
      socket = null
      forwarded?.close()
      forwarded = null
      val handle = forwardIdePort(Protocol.TCP, loopback, remotePort, loopback)
      forwarded = handle
      val localPort = handle.getForwardedConnection().localPort
      val connected = withContext(Dispatchers.IO) { Socket(loopback, localPort) }
      socket = connected
      return AgentConnection(connected.getInputStream(), connected.getOutputStream())
    }

    override suspend fun close() {
      withContext(Dispatchers.IO) { socket?.close() }
      forwarded?.close()
    }
  }
}

/**
 * Prepares and starts the thin client (the local frontend of a remote IDE) for an environment.
 */
interface ClientHelper {
  /**
   * Downloads the client that matches [hostIdeVersion], reporting progress on the environment.
   */
  suspend fun prepareClient(environmentId: String, hostIdeVersion: String)

  /**
   * Connects a client to an IDE of the environment; the hints choose the IDE and the project.
   */
  fun connectToIde(environmentId: String, ideVersionHint: String?, projectPathHint: String?)
}

/**
 * The IDEs of an environment, by their hints (a product code with an optional version).
 */
interface RemoteToolsHelper {
  suspend fun getAvailableRemoteTools(environmentId: String, hint: String): List<String>

  suspend fun getInstalledRemoteTools(environmentId: String, hint: String): List<String>

  /**
   * Installs the IDE the hint names; false when it cannot be installed.
   */
  suspend fun installRemoteTool(environmentId: String, hint: String): Boolean
}

/**
 * The host's proxy settings, given to plugins.
 */
interface ToolboxProxySettings
