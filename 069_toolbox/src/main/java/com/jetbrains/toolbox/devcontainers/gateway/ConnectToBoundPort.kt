/*
 * Opens a host connection to a Docker container's published port and hands its socket streams to
 * an AgentConnection. It inspects the container for remotePort's binding, picks a host port, then
 * retries a loopback connect.
 */
package com.jetbrains.toolbox.devcontainers.gateway

import com.jetbrains.toolbox.api.remoteDev.connection.AgentConnection
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.time.Duration.Companion.seconds

private suspend fun DockerPortBindingConnector.DockerAgentPortBindingHandle.connectToBoundPort(): AgentConnection {
  val container = dockerEngine.inspectContainer(containerId)
  val portBinding = container.networkSettings.ports.entries.firstOrNull { it.key.port == remotePort }
                    ?: error("Binding of the port $remotePort not found, while dynamic port forwarding is not supported for Docker containers")
  // Only the first host binding is used, so a port bound to host ports 5000 and 5001 is reached
  // via 5000.
  val containerPort = portBinding.value.firstOrNull() ?: error("Exposed container port ${portBinding.key.port} is not bound to any host port")

  // A null result makes retry wait and try again
  val socket = retry(6, 1.seconds, 2.0) { _ ->
    val currSocket = Socket()
    try {
      currSocket.connect(InetSocketAddress(InetAddress.getLoopbackAddress(), containerPort.port))
      currSocket
    }
    catch (e: IOException) {
      // Closing the failed socket stops each attempt from leaking a descriptor, because every
      // attempt opens a new Socket.
      currSocket.close()
      null
    }
  } ?: error("Could not connect socket to bound port")

  return AgentConnection(socket.getInputStream(), socket.getOutputStream())
}
