package com.jetbrains.toolbox.rpc

import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.agentNetworkApi.internal.ServerDisconnectReason
import com.jetbrains.toolbox.rpc.model.HandshakeResult
import com.jetbrains.toolbox.settings.SelfSettings
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.rpc.krpc.rpcServerConfig
import kotlinx.rpc.krpc.serialization.json.json
import org.tinylog.kotlin.Logger

/**
 * This is the implementation of a server that will be running inside Toolbox App.
 * It will handle the RPC communication with the client and manage the lifecycle of the connection.
 * It will handle the handshake, and then it will start the RPC server for the accepted process.
 */
class RemoteToolboxServerImpl(
  private val krpcFactories: List<ToolboxRPCFactory<*>>,
  private val handshakeProcedure: HandshakeProcedure,
  private val exitTrigger: ExitTrigger,
  private val outerScope: CoroutineScope,
  private val selfSettings: StateFlow<SelfSettings>,
  private val clock: Clock,
  private val keepaliveTimeout: Duration = 20.seconds,
) : RemoteToolboxServer {

  internal var currentConnection: ToolboxKrpcServer? = null
  internal val connectionMutex = Mutex()

  private val rpcServerConfig = rpcServerConfig {
    serialization {
      json()
    }
  }

  /**
   * Handle the rpc connection server side with respect to the handshake protocol.
   * Only one connection can be handled at a time.
   *
   * If a new process is accepted, the current RPC connection will be closed - this process will take over the connection.
   *
   * @return returns null if a connection wasn't established, or the job encapsulating the rpc session
   */
  override suspend fun serve(process: RemoteToolboxProcess): Job? {
    // The handshake and takeover run under the lock, so two processes can never both replace the
    // same connection.
    connectionMutex.withLock {
      // An existing but inactive server counts as no connection.
      when (val res = handshakeProcedure.serverPart(
        output = process.writer,
        input = process.reader,
        hasExistingConnection = currentConnection?.isActive ?: false,
      )) {

        HandshakeResult.Success -> {
          // ask the old server to quit and give it time to deliver the reason
          currentConnection?.serverQuit?.complete(ServerDisconnectReason.OTHER_CLIENT_REQUEST)

          // Waits at most 10 seconds, then the old server is cancelled regardless.
          currentConnection?.waitUntilReasonReceived(10.seconds)
        }

        else -> {
          Logger.warn("Handshake with host: ${process.address} failed: ${res.retrieveErrorMessage()}")
          // Only a client failure that asks for redeploy shuts the app down. It notifies the old
          // server first. Every failed handshake returns null.
          if ((res as? HandshakeResult.ClientFailure)?.redeploy == true) {
            Logger.info("Remote client requested server quit.")
            currentConnection?.serverQuit?.complete(ServerDisconnectReason.OTHER_CLIENT_REQUEST)
            currentConnection?.waitUntilReasonReceived(10.seconds)
            exitTrigger.exit("Requested by RPC client")
          }
          return null
        }
      }

      // We cancel the old rpc connection, in both cases when the old server is on/off
      currentConnection?.cancel("Requested by RPC client")

      val transport = RemoteToolboxStreamTransportImpl(process = process, scope = outerScope, serverMode = false, selfSettings)
      val server = ToolboxKrpcServer(
        config = rpcServerConfig,
        transport = transport,
        krpcFactories = krpcFactories,
        exitTrigger = exitTrigger,
        clock = clock,
        keepaliveTimeout = keepaliveTimeout,
      )
      server.start()
      outerScope.launch {
        val clientQuitRequestReason = server.quit.await()
        Logger.info("Client sent quit reason: $clientQuitRequestReason")
      }

      // The returned job is the server's own, so it completes when the session ends.
      val job = server.coroutineContext.job
      job.invokeOnCompletion {
        Logger.info("RPC server for ${transport.address} finished. Cleaning connection...")
        // server dead, allow for new connection (on completion of previous server)
        outerScope.launch {
          connectionMutex.withLock {
            // Compare by identity, because a newer server may already have replaced this one, and
            // its slot must not be cleared.
            if (currentConnection == server) {
              currentConnection = null
            }
          }
        }
      }

      currentConnection = server
      return job
    }
  }
}
