/*
 * Accepts remote processes one at a time, runs a handshake with each, and on success replaces any
 * existing connection with a new kRPC server running over the process's stream transport. A mutex
 * serializes serve calls so the currentConnection handoff is never interleaved. The old server is
 * first told to quit with a reason and given up to 10 seconds to deliver it, then its job is
 * cancelled, and the new connection is launched in outerScope. A failed handshake returns null; a
 * client failure that asks for redeploy also quits the current server and exits the process.
 */
package com.jetbrains.toolbox.rpc

import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.agentNetworkApi.internal.ServerDisconnectReason
import com.jetbrains.toolbox.platform.backgroundTaskScheduler.BackgroundTaskScheduler
import com.jetbrains.toolbox.rpc.krpc.ToolboxKrpcServer
import com.jetbrains.toolbox.rpc.model.HandshakeResult
import com.jetbrains.toolbox.settings.SelfSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.rpc.krpc.KrpcConfig
import kotlinx.rpc.krpc.rpcServerConfig
import kotlinx.rpc.krpc.serialization.json.json
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import org.tinylog.kotlin.Logger

internal class RemoteToolboxServerImpl(
  private val krpcFactories: List<ToolboxRPCFactory<*>>,
  private val handshakeProcedure: HandshakeProcedure,
  private val exitTrigger: ExitTrigger,
  private val outerScope: CoroutineScope,
  private val selfSettings: StateFlow<SelfSettings>,
  private val clock: Clock,
  private val backgroundTaskScheduler: BackgroundTaskScheduler,
  private val keepaliveTimeout: Duration = 60.seconds
) : RemoteToolboxServer {
  /**
   * Pairs the kRPC server with the job that runs it, so a later serve call can both notify and
   * cancel the previous connection.
   */
  private class CurrentConnection(private val krpcServer: ToolboxKrpcServer, private val connectionJob: Job) {
    fun cancel(reason: String) {
      connectionJob.cancel(reason)
    }

    fun quitServer(reason: ServerDisconnectReason) = krpcServer.serverQuit.complete(reason)
    suspend fun waitUntilReasonReceived(timeout: Duration) {
      krpcServer.waitUntilReasonReceived(timeout)
    }

    fun isActive(): Boolean {
      return connectionJob.isActive
    }
  }

  private var currentConnection: CurrentConnection? = null

  private val connectionMutex = Mutex()
  /**
   * Shared by every connection: JSON serialization, at most 5 buffered messages per call, a
   * 20-second wait timeout and no call timeout.
   */
  private val rpcServerConfig: KrpcConfig.Server = rpcServerConfig {
    serialization {
      json()
    }
    connector {
      perCallBufferSize = 5
      waitTimeout = 20.seconds
      callTimeout = Duration.INFINITE
    }
  }

  /**
   * Returns the launched connection job, or null when the handshake does not succeed.
   */
  override suspend fun serve(process: RemoteToolboxProcess): Job? = connectionMutex.withLock {
    Logger.info("Serving ${process.address} with ${krpcFactories.size} RPCs, namely: ${krpcFactories.mapNotNull { it.clazz.simpleName }}")

    // isConnectionActive tells the handshake whether a live connection exists, and is false while
    // none has been stored yet.
    val res = handshakeProcedure.serverPart(process.reader, process.writer,
                                            isConnectionActive = currentConnection?.isActive() ?: false)

    Logger.info("Handshake result: $res")

    if (res == HandshakeResult.Success) {
      // Tells the old client why it is being dropped before it is cancelled, waiting at most 10
      // seconds for the reason to be received.
      currentConnection?.quitServer(ServerDisconnectReason.OTHER_CLIENT_REQUEST)
      currentConnection?.waitUntilReasonReceived(10.seconds)
    } else {
      Logger.warn("Handshake with host: ${process.address} failed: ${res.retrieveErrorMessage()}")
      if (res is HandshakeResult.ClientFailure && res.redeploy) {
        Logger.info("Remote client requested server quit.")
        currentConnection?.quitServer(ServerDisconnectReason.OTHER_CLIENT_REQUEST)
        currentConnection?.waitUntilReasonReceived(10.seconds)
        exitTrigger.exit("Requested by RPC client")
      }

      return null
    }

    // Runs after the quit reason is sent, so the old server gets a chance to deliver it before its
    // job stops.
    currentConnection?.cancel("Requested by RPC client")

    val job = outerScope.launch {
      // Captures the launched job itself; it is stored in CurrentConnection so the next serve call
      // can cancel this whole connection.
      val connectionJob = currentCoroutineContext().job
      try {
        // Ties the transport, server and quit listener to this job, so cancelling the job tears
        // them all down together.
        coroutineScope {
          Logger.info("Constructing stream transport for ${process.address}")
          val transport = RemoteToolboxStreamTransportImpl(process, this, selfSettings, backgroundTaskScheduler, clock)
          Logger.info("Constructing kRPC server for ${process.address}")
          val server = ToolboxKrpcServer(rpcServerConfig, transport, krpcFactories, exitTrigger, clock,
                                         keepaliveTimeout, this)
          Logger.info("Starting RPC server for ${transport.address}")
          server.start()
          Logger.info("Started RPC server for ${transport.address}")

          // Only logs the quit reason; the connection keeps running until its job is cancelled.
          launch {
            val reason = server.quit.await()

            Logger.info("Client sent quit reason: $reason")
          }

          // Set inside the coroutine once the server has started, not before serve returns.
          currentConnection = CurrentConnection(server, connectionJob)

          try {
            // The connection lives until its job is cancelled; the catch closes the server on
            // cancellation or failure and then rethrows.
            awaitCancellation()
          } catch (e: Throwable) {
            server.close()
            throw e
          }
        }
      } catch (e: Exception) {
        // Rethrows a CancellationException if this job was cancelled, so only failures of a
        // still-active connection are logged as warnings.
        ensureActive()
        Logger.warn(e, "Connection finished exceptionally")
      }
    }

    return job
  }
}
