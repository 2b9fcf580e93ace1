/*
 * Checks FrontendRpcClient against a kRPC server without a socket. Two unlimited channels connect
 * the two sides: each ChannelTransport receives from one channel and sends to the other. A stub
 * CommandExecutorService is registered, and both request variants must round-trip with the
 * expected DTOs.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.agentNetworkApi.commandExecutor.CommandExecutorService
import com.jetbrains.toolbox.agentNetworkApi.commandExecutor.dto.CommandExecutionRequestDto
import com.jetbrains.toolbox.agentNetworkApi.commandExecutor.dto.CommandExecutionResultDto
import kotlin.coroutines.CoroutineContext
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.rpc.krpc.KrpcTransport
import kotlinx.rpc.krpc.KrpcTransportMessage
import kotlinx.rpc.krpc.rpcClientConfig
import kotlinx.rpc.krpc.rpcServerConfig
import kotlinx.rpc.krpc.serialization.json.json
import kotlinx.rpc.krpc.server.KrpcServer
import kotlinx.rpc.withService

class FrontendRpcClientTest {
  /**
   * A transport that receives from incoming and sends to outgoing; the client and server get the
   * same two channels in swapped roles.
   */
  private class ChannelTransport(
    private val incoming: Channel<KrpcTransportMessage>,
    private val outgoing: Channel<KrpcTransportMessage>,
    override val coroutineContext: CoroutineContext,
  ) : KrpcTransport {
    /**
     * Never suspends here, because both channels are unlimited.
     */
    override suspend fun send(message: KrpcTransportMessage) = outgoing.send(message)
    override suspend fun receive(): KrpcTransportMessage = incoming.receive()
  }

  @Test
  fun `a service of the agent answers the frontend client over an in-memory transport`() = runBlocking {
    // The context handed to both transports; cancelling it at the end stops whatever work they
    // started.
    val scope = CoroutineScope(SupervisorJob())
    val toServer = Channel<KrpcTransportMessage>(Channel.UNLIMITED)
    val toClient = Channel<KrpcTransportMessage>(Channel.UNLIMITED)
    // An anonymous subclass, because KrpcServer is used here only through a subclass.
    val server = object : KrpcServer(
      rpcServerConfig { serialization { json() } },
      ChannelTransport(toServer, toClient, scope.coroutineContext),
    ) {}
    // The stub echoes a request field into a distinct slot of the result, so each assertion shows
    // which branch ran: Command joins its words into the first field and exits 0, while Script
    // puts the SHELL variable into the second field and exits 2.
    server.registerService(CommandExecutorService::class) {
      object : CommandExecutorService {
        override suspend fun execute(request: CommandExecutionRequestDto): CommandExecutionResultDto =
          when (request) {
            is CommandExecutionRequestDto.Command -> CommandExecutionResultDto(request.command.joinToString(" "), "", 0)
            is CommandExecutionRequestDto.Script -> CommandExecutionResultDto("", request.environment.getValue("SHELL"), 2)
          }
      }
    }
    // The same channels, swapped: the client reads what the server writes.
    val client = FrontendRpcClient(
      rpcClientConfig { serialization { json() } },
      ChannelTransport(toClient, toServer, scope.coroutineContext),
    )

    // A generated stub whose calls go over the client's transport.
    val service = client.withService<CommandExecutorService>()
    // A 30-second limit, so a lost message fails the test instead of blocking runBlocking forever.
    withTimeout(30_000) {
      assertEquals(
        CommandExecutionResultDto("echo hi", "", 0),
        service.execute(CommandExecutionRequestDto.Command(listOf("echo", "hi"), emptyMap())),
      )
      // getValue in the stub would throw if SHELL were missing; this request includes it, and the
      // result must be ("", "/bin/sh", 2).
      assertEquals(
        CommandExecutionResultDto("", "/bin/sh", 2),
        service.execute(CommandExecutionRequestDto.Script("exit 2", mapOf("SHELL" to "/bin/sh"))),
      )
    }
    // The client, then the server, then the scope that backs both transports.
    client.close()
    server.close()
    scope.cancel()
  }
}
