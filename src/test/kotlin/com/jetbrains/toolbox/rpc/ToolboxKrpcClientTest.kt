/*
 * Wires a ToolboxKrpcServer and a ToolboxKrpcClientImpl to each other in one process through a
 * pair of unbounded channels, with JSON serialization on both sides. The server exposes one
 * ToolSettingsService backed by AgentToolSettings. The client reaches it through withService,
 * reads a flow, writes a custom name and reads the change back. Completing the server's serverQuit
 * must then reach the client as its disconnect reason before everything is closed and the shared
 * scope is cancelled.
 */
package com.jetbrains.toolbox.rpc

import com.jetbrains.toolbox.ExitTriggerImpl
import com.jetbrains.toolbox.agentNetworkApi.internal.ServerDisconnectReason
import com.jetbrains.toolbox.agentNetworkApi.settings.dto.LockableValueDto
import com.jetbrains.toolbox.agentNetworkApi.tools.ToolSettingsService
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.CompactToolSettingsDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.InstallLocationDto
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.RemoteChannelId
import com.jetbrains.toolbox.agentNetworkApi.tools.dto.ToolSettingsDto
import com.jetbrains.toolbox.rpc.krpc.ToolboxKrpcClientImpl
import com.jetbrains.toolbox.rpc.krpc.ToolboxKrpcServer
import kotlin.coroutines.CoroutineContext
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.rpc.krpc.KrpcTransport
import kotlinx.rpc.krpc.KrpcTransportMessage
import kotlinx.rpc.krpc.rpcClientConfig
import kotlinx.rpc.krpc.rpcServerConfig
import kotlinx.rpc.krpc.serialization.json.json
import kotlinx.rpc.withService

class ToolboxKrpcClientTest {
  /**
   * Each side's transport receives from one channel and sends to the other, so the server's
   * toClient is the client's incoming channel and the reverse.
   */
  private class ChannelTransport(
    private val incoming: Channel<KrpcTransportMessage>,
    private val outgoing: Channel<KrpcTransportMessage>,
    override val coroutineContext: CoroutineContext,
  ) : KrpcTransport {
    override suspend fun send(message: KrpcTransportMessage) = outgoing.send(message)
    override suspend fun receive(): KrpcTransportMessage = incoming.receive()
  }

  /**
   * The agent's side of the tool settings: one tool whose custom name can be changed.
   */
  private class AgentToolSettings : ToolSettingsService {
    /**
     * A single state flow holds the one channel's settings and every getter maps it, so a
     * setCustomName is seen by all flows collected afterwards.
     */
    val settings = MutableStateFlow(
      ToolSettingsDto(
        title = "IntelliJ IDEA",
        installUpdateAutomatically = LockableValueDto(true, isLocked = false),
        customName = null,
        updateToOptions = emptyList(),
        selectedUpdateToOption = 0,
        keepUsingVersionToggle = false,
        keepUsingVersionName = null,
        installLocation = InstallLocationDto("/opt/idea", "~/idea"),
      )
    )

    override fun getAllSettings(): Flow<Map<RemoteChannelId, ToolSettingsDto>> = settings.map { mapOf(CHANNEL to it) }
    override fun getCompactSettings(): Flow<Map<RemoteChannelId, CompactToolSettingsDto>> =
      settings.map { mapOf(CHANNEL to CompactToolSettingsDto(it.customName)) }
    /**
     * Emits null for any channel other than CHANNEL.
     */
    override fun getSettings(remoteChannelId: RemoteChannelId): Flow<ToolSettingsDto?> =
      settings.map { it.takeIf { remoteChannelId == CHANNEL } }
    /**
     * Calls the test never makes throw IllegalStateException, so an unexpected call shows up as a
     * failure.
     */
    override suspend fun setAutoUpdate(remoteChannelId: RemoteChannelId, value: Boolean) = error("not called")
    override suspend fun setCustomName(remoteChannelId: RemoteChannelId, value: String?) {
      settings.value = settings.value.copy(customName = value)
    }
    override suspend fun selectUpdateToOption(remoteChannelId: RemoteChannelId, value: Int) = error("not called")
    override suspend fun setKeepUsingVersion(remoteChannelId: RemoteChannelId, value: Boolean) = error("not called")
  }

  @Test
  fun `an agent service answers the toolbox client over a local transport`() = runBlocking {
    // One SupervisorJob scope carries both transports, the server, the client and both exit
    // triggers, so cancelling it at the end stops them all. A failing child does not cancel the
    // others.
    val scope = CoroutineScope(SupervisorJob())
    val toServer = Channel<KrpcTransportMessage>(Channel.UNLIMITED)
    val toClient = Channel<KrpcTransportMessage>(Channel.UNLIMITED)
    val agentToolSettings = AgentToolSettings()
    val server = ToolboxKrpcServer(
      rpcServerConfig { serialization { json() } },
      ChannelTransport(toServer, toClient, scope.coroutineContext),
      listOf(ToolboxRPCFactory(ToolSettingsService::class) { agentToolSettings }),
      ExitTriggerImpl(scope),
      Clock.System,
      keepaliveTimeout = 30.seconds,
      scope = scope,
    )
    server.start()
    val client = ToolboxKrpcClientImpl(
      rpcClientConfig { serialization { json() } },
      "local agent",
      ExitTriggerImpl(scope),
      clock = Clock.System,
      scope = scope,
      transport = ChannelTransport(toClient, toServer, scope.coroutineContext),
    )

    withTimeout(30.seconds) {
      client.connect()
      val toolSettings = client.withService<ToolSettingsService>()
      // first() takes the current value of the settings flow. The displayPath expected here is the
      // second argument given to InstallLocationDto.
      assertEquals("~/idea", toolSettings.getSettings(CHANNEL).first()?.installLocation?.displayPath)

      toolSettings.setCustomName(CHANNEL, "Work IDE")
      // Once setCustomName returns, the first compact value already has the new name, so the write
      // reached the agent's state before this read.
      assertEquals(mapOf(CHANNEL to CompactToolSettingsDto("Work IDE")), toolSettings.getCompactSettings().first())

      // Completing serverQuit on the agent side must reach the client as serverDisconnectReason.
      // waitUntilReasonReceived then gives the server up to 10 seconds.
      server.serverQuit.complete(ServerDisconnectReason.OTHER_CLIENT_REQUEST)
      assertEquals(ServerDisconnectReason.OTHER_CLIENT_REQUEST, client.serverDisconnectReason.await())
      server.waitUntilReasonReceived(10.seconds)
    }
    // The client is closed first, then the server, then the scope, which ends any coroutine still
    // running in it.
    client.close()
    server.close()
    scope.cancel()
  }

  private companion object {
    /**
     * The only channel id the agent knows. getSettings answers null for any other.
     */
    val CHANNEL = RemoteChannelId("idea-channel")
  }
}
