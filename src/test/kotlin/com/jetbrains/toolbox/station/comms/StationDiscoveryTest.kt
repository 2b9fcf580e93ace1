/*
 * Starts a StationServicesServer on a Unix domain socket in a temporary folder with two endpoints:
 * the discovery endpoint, which feeds DefaultDiscoveryService, and a test endpoint that answers
 * with the caller's product code and version. A client opens the discovery websocket and sends
 * IdeHello. The connection must then appear in connectionsFlow, and a plain request must be
 * answered with the details from that hello. Closing the websocket must empty connectionsFlow
 * again.
 */
package com.jetbrains.toolbox.station.comms

import com.intellij.station.comms.common.ServicesServerHostApplication
import com.intellij.station.comms.common.api.KotlinServiceMetaInfo
import com.intellij.station.comms.common.api.StationServiceRequestHandler
import com.intellij.station.comms.common.discovery.DiscoveryMessage
import com.intellij.station.comms.common.discovery.DiscoveryMetaInfo
import com.intellij.station.comms.common.discovery.IdeHello
import com.intellij.station.comms.common.netty.client.StationServicesClientBase
import com.intellij.station.comms.common.netty.server.StationServicesServer
import com.intellij.station.comms.common.utils.StationConstants
import com.intellij.station.comms.services.IdeConnection
import com.intellij.station.comms.services.StationRestServiceHandler
import com.jetbrains.toolbox.lifecycle.AppLifecycleTracker
import com.jetbrains.toolbox.station.comms.discovery.DiscoveryHandler
import com.jetbrains.toolbox.station.comms.services.DefaultDiscoveryService
import io.netty.channel.nio.NioEventLoopGroup
import java.lang.reflect.Proxy
import java.net.UnixDomainSocketAddress
import java.nio.file.Files
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.builtins.serializer

class StationDiscoveryTest {
  /**
   * Request and response are both plain strings, serialized with the String serializer.
   */
  private object WhoAmIMetaInfo : KotlinServiceMetaInfo<String, String>(String.serializer(), String.serializer()) {
    override val endpoint: String get() = "/test/who-am-i"
  }

  @Test
  fun `an IDE says hello over the station socket and is then known to its endpoints`() = runBlocking {
    val scope = CoroutineScope(SupervisorJob())
    val socket = UnixDomainSocketAddress.of(Files.createTempDirectory("st").resolve("s.sock"))
    val discovery = DefaultDiscoveryService()
    // The tracker holds each discovery connection for as long as it lasts: its call never returns.
    val lifecycle = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(AppLifecycleTracker::class.java)) { _, method, _ ->
      check(method.name == "ideDiscoveryConnection") { "not called: ${method.name}" }
      // Returning COROUTINE_SUSPENDED from a proxied suspend function tells the caller it has
      // suspended. Nothing ever resumes it, and any other method fails the check.
      COROUTINE_SUSPENDED
    } as AppLifecycleTracker
    val handlers = mapOf<String, StationServiceRequestHandler<*, *>>(
      DiscoveryMetaInfo.endpoint to DiscoveryHandler(discovery, lifecycle),
      WhoAmIMetaInfo.endpoint to object : StationRestServiceHandler<String, String>(discovery) {
        // handle receives the caller's IdeConnection, so "hello IU-253.1" below comes from product
        // code IU and version 253.1 in the hello.
        override val metaInfo = WhoAmIMetaInfo
        override suspend fun handle(request: String, fromIde: IdeConnection) = "$request ${fromIde.productCode}-${fromIde.toolVersion}"
      },
    )
    val server = StationServicesServer(object : ServicesServerHostApplication {
      override val knownEndpoints = handlers.keys.toList()
      override fun getServiceForEndpoint(endpoint: String) = handlers[endpoint]
      override fun getBindAddress() = socket
      // No second link address is made for the socket.
      override fun getAdditionalLinkAddress(): UnixDomainSocketAddress? = null
    }, scope)
    val group = NioEventLoopGroup(1)
    val ide = object : StationServicesClientBase(socket, group) {
      // The id in this header matches the first field of the hello below, which ties the caller of
      // the request endpoint to the discovered connection.
      override val extraHeaders = mapOf(StationConstants.ideIdHeader to "ide-1")
    }

    withTimeout(30_000) {
      server.start()
      val discoverySocket = ide.websocket(DiscoveryMetaInfo)
      // Sent typed as DiscoveryMessage, the message type of the discovery endpoint. 4242 is the
      // pid checked below.
      discoverySocket.send(IdeHello("ide-1", 4242, "IU", "253.1", "/tmp/ide.sock", "/opt/idea") as DiscoveryMessage)
      // Waits for the first non-empty set of connections, and single() asserts that it holds
      // exactly one.
      val connection = discovery.connectionsFlow.first { it.isNotEmpty() }.single()
      assertEquals(4242L, connection.pid)
      assertEquals("/opt/idea", connection.intelliJToolInformation?.installationDirectory)

      assertEquals("hello IU-253.1", ide.request(WhoAmIMetaInfo, "hello"))

      discoverySocket.close()
      // Closing the websocket must remove the connection. This call suspends until the flow
      // reports none.
      discovery.connectionsFlow.first { it.isEmpty() }
    }
    server.close()
    group.shutdownGracefully()
    scope.cancel()
  }
}
