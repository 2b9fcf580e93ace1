package com.jetbrains.toolbox.rpc.krpc

import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.agentNetworkApi.internal.ClientDisconnectReason
import com.jetbrains.toolbox.agentNetworkApi.internal.ControlService
import com.jetbrains.toolbox.agentNetworkApi.internal.ServerDisconnectReason
import com.jetbrains.toolbox.rpc.ToolboxRPCFactory
import com.jetbrains.toolbox.rpc.tickerFlow
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.rpc.krpc.KrpcConfig
import kotlinx.rpc.krpc.KrpcTransport
import kotlinx.rpc.krpc.server.KrpcServer
import org.tinylog.kotlin.Logger

/**
 * The agent's RPC server for one connection: serves the services of [krpcFactories] and its own
 * [ControlService], through which the two ends keep the connection alive and tell each other why
 * it ends. Everything it starts runs in [scope], the scope of the connection.
 */
class ToolboxKrpcServer(
  config: KrpcConfig.Server,
  transport: KrpcTransport,
  private val krpcFactories: List<ToolboxRPCFactory<*>>,
  private val exitTrigger: ExitTrigger,
  private val clock: Clock,
  private val keepaliveTimeout: Duration,
  private val scope: CoroutineScope,
) : KrpcServer(config, transport) {
  /**
   * Completes when the client tells why it leaves.
   */
  val quit = CompletableDeferred<ClientDisconnectReason>(scope.coroutineContext.job)

  /**
   * Completed by this side to tell the client why the connection ends.
   */
  val serverQuit = CompletableDeferred<ServerDisconnectReason>(scope.coroutineContext.job)

  private val reasonReceived = CompletableDeferred<Unit>(scope.coroutineContext.job)
  private val servicesRegistered = CompletableDeferred<List<String>>(scope.coroutineContext.job)

  private val exitCallback: suspend () -> Unit = {
    serverQuit.complete(ServerDisconnectReason.SERVER_EXIT)
    waitUntilReasonReceived(10.seconds)
  }

  fun start() {
    exitTrigger.beforeExit(exitCallback)
    scope.coroutineContext.job.invokeOnCompletion { exitTrigger.unregisterBeforeExitCallback(exitCallback) }
    registerService(ControlService::class) { Control() }
    krpcFactories.forEach { it.registerIn(this) }
    servicesRegistered.complete(krpcFactories.mapNotNull { it.clazz.qualifiedName })
  }

  /**
   * Waits until the client confirms it got the reason of [serverQuit], at most [timeout].
   */
  suspend fun waitUntilReasonReceived(timeout: Duration) {
    if (withTimeoutOrNull(timeout) { reasonReceived.await() } == null) {
      Logger.info("The client did not confirm the disconnect reason within $timeout")
    }
  }

  private inner class Control : ControlService {
    /**
     * Pings the client every second; a client silent for longer than [keepaliveTimeout] ends the
     * connection.
     */
    override fun keepalive(clientFlow: Flow<Unit>): Flow<Unit> = channelFlow {
      val lastClientPing = MutableStateFlow(clock.now())
      launch { clientFlow.collect { lastClientPing.value = clock.now() } }
      tickerFlow(1.seconds).collect {
        if (clock.now() - lastClientPing.value > keepaliveTimeout) {
          Logger.info("No ping from the client in the last ${keepaliveTimeout.inWholeSeconds} seconds")
          scope.cancel("Client keepalive timed out")
        }
        send(Unit)
      }
    }

    override suspend fun sendClientDisconnect(reason: ClientDisconnectReason) {
      quit.complete(reason)
    }

    override suspend fun getServerDisconnectReason(): ServerDisconnectReason = serverQuit.await()

    override suspend fun serverReasonReceived() {
      reasonReceived.complete(Unit)
    }

    override suspend fun awaitServicesRegistered(): List<String> = servicesRegistered.await()
  }
}
