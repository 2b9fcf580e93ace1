package com.jetbrains.toolbox.gateway.ssh

import com.jetbrains.toolbox.api.remoteDev.connection.ForwardedConnection
import com.jetbrains.toolbox.api.remoteDev.connection.ForwardedConnectionHandle
import com.jetbrains.toolbox.api.remoteDev.connection.HostTunnelConnector
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.EnvironmentVisibilityManager
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandle
import com.jetbrains.toolbox.jbclient.clientLink.JBClientConnectionHandleManager
import com.jetbrains.toolbox.jbclient.clientLink.JBClientCreationInfo
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.network.httpServer.BuiltInServer
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.ToolRemoteDevStatus
import java.lang.reflect.Proxy
import java.net.InetAddress
import java.net.URI
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.runBlocking

class ClientOverSshTunnelConnectorTest {
  @Test
  fun `the client gets the forwarded join link, and the tunnel and backend connection end with the handle`() {
    val loopback = InetAddress.getLoopbackAddress()
    val forwardedPorts = mutableListOf<Int>()
    var forwardingClosed = false
    var backendConnectionClosed = false
    val tunnel = HostTunnelConnector { _, _, remotePort, _ ->
      forwardedPorts += remotePort
      object : ForwardedConnectionHandle {
        override suspend fun getForwardedConnection() = ForwardedConnection(40000, remotePort)
        override fun close() { forwardingClosed = true }
      }
    }
    val closed = CompletableDeferred<Unit>()
    var created: JBClientCreationInfo? = null
    val handleManager = object : JBClientConnectionHandleManager by unused() {
      override fun createConnectionHandle(info: JBClientCreationInfo): JBClientConnectionHandle {
        created = info
        return object : JBClientConnectionHandle by unused() {
          override suspend fun awaitClose() = closed.await()
        }
      }
    }
    val visibility = object : EnvironmentVisibilityManager by unused() {
      override fun notifyBackendConnection(devEnvironmentId: DevEnvironmentId) = AutoCloseable { backendConnectionClosed = true }
    }
    val server = object : BuiltInServer {
      override val address: InetAddress = loopback
      override val port = 8080
    }
    val status = ToolRemoteDevStatus.IntelliJ(1, "tcp://${loopback.hostAddress}:5990#jt=abc", false, 0, false, ToolId("IDEA-U"), BuildNumber("251.1"))

    // runBlocking returns once the connector's coroutine, which lasts as long as the handle, is over.
    runBlocking {
      ClientOverSshTunnelConnector(
        server, DevEnvironmentId(DevEnvironmentProviderId("ssh"), "env"), MutableStateFlow("user@host"), status, emptyFlow(),
        MutableStateFlow(tunnel), handleManager, visibility, unused<StatisticsManager>(), this
      ).connect()

      val info = created!!
      assertEquals(listOf(5990), forwardedPorts)
      assertEquals(URI("tcp://${loopback.hostAddress}:40000#jt=abc&remoteId=host"), info.backendConnectionUri)
      assertEquals(URI("ws://${loopback.hostAddress}:8080/gateway/clientLink?uid=${info.uid}"), info.localAgentConnectionUri)
      assertFalse(forwardingClosed || backendConnectionClosed)
      closed.complete(Unit)
    }
    assertTrue(forwardingClosed && backendConnectionClosed)
  }
}

/** Stands in for the members this path never calls: a call fails. */
private inline fun <reified T : Any> unused(): T =
  Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
    throw UnsupportedOperationException("${T::class.simpleName}.${method.name} is not on this path")
  } as T
