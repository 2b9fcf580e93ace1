package com.jetbrains.toolbox.rpc

import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.agent.AgentConcurrentConnectionController
import com.jetbrains.toolbox.platform.backgroundTaskScheduler.BackgroundTaskScheduler
import com.jetbrains.toolbox.rpc.krpc.ToolboxKrpcServer
import com.jetbrains.toolbox.rpc.model.HandshakeResult
import com.jetbrains.toolbox.settings.SelfSettings
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.rpc.internal.utils.ExperimentalRpcApi
import kotlinx.rpc.krpc.rpcServerConfig
import kotlinx.rpc.krpc.serialization.json.json
import kotlinx.serialization.ExperimentalSerializationApi
import org.tinylog.kotlin.Logger

class RemoteToolboxServerImpl internal constructor(
  private val krpcFactories: List<ToolboxRPCFactory<*>>,
  private val handshakeProcedure: HandshakeProcedure,
  private val exitTrigger: ExitTrigger,
  private val outerScope: CoroutineScope,
  private val selfSettings: StateFlow<SelfSettings>,
  private val clock: Clock,
  private val backgroundTaskScheduler: BackgroundTaskScheduler,
  private val connectionController: AgentConcurrentConnectionController = AgentConcurrentConnectionControllerImpl(),
  private val keepaliveTimeout: Duration = 29.seconds,
) : RemoteToolboxServer {

  @OptIn(ExperimentalRpcApi::class)
  private val rpcServerConfig = rpcServerConfig {
    @OptIn(ExperimentalSerializationApi::class)
    serialization {
      json {
        // Tolerate unknown keys in incoming messages.
        ignoreUnknownKeys = true
      }
    }

    connector {
      perCallBufferSize = 5

      waitTimeout = 20.seconds

      // No limit on how long a call may take.
      callTimeout = Duration.INFINITE
    }
  }

  /**
   * The main mutex for all new connections.
   */
  private val connectionMutex: Mutex =
    Mutex()

  private var idleTimeoutJob: Job? = null

  /**
   * The job of the most recently accepted connection, set under [connectionMutex].
   */
  private var latestConnectionJob: Job? = null

  /**
   * Starts (or restarts) the idle timeout timer.
   */
  private fun startIdleTimeout() {
    // Cancel first so at most one idle timer is ever pending.
    idleTimeoutJob?.cancel("Starting new idle timeout")
    idleTimeoutJob = null

    val timeout = selfSettings.value.internal.agentIdleTimeout

    // An infinite timeout leaves no timer, so the agent never exits on idleness.
    if (timeout == Duration.INFINITE) {
      Logger.info("Agent idle timeout disabled (INFINITE)")
      return
    }

    // A zero or negative timeout still goes through a launched job, so exit happens outside the
    // caller and can be cancelled like a normal timer.
    if (timeout <= Duration.ZERO) {
      Logger.info("Agent idle timeout is zero, exiting immediately")
      idleTimeoutJob = outerScope.launch {
        exitTrigger.exit("Idle timeout: immediate exit (timeout=$timeout)")
      }
    } else {
      Logger.info("Starting agent idle timeout: $timeout")
      idleTimeoutJob = outerScope.launch {
        delay(timeout)
        exitTrigger.exit("Idle timeout reached (timeout=$timeout)")
      }
    }
  }

  /**
   * Cancels the idle timeout timer.
   */
  private fun cancelIdleTimeout() {
    // Cancel only a running timer, but always clear the reference.
    idleTimeoutJob?.let { job ->
      if (job.isActive) {
        Logger.info("Cancelling agent idle timeout due to new connection")
        job.cancel("New connection established")
      }
    }
    idleTimeoutJob = null
  }

  /**
   * Hide the details of any construction of new connections.
   * Handshakes with the process and, on success, launches the RPC connection for it.
   */
  override suspend fun serve(
    process: RemoteToolboxProcess,
  ): Job? {
    // Held across the handshake so a new connection and a completion handler restarting the idle
    // timer never interleave.
    connectionMutex.withLock {
      Logger.info("Serving ${process.address} with ${krpcFactories.size} RPCs, namely: ${krpcFactories.mapNotNull { it.clazz.simpleName }}")

      // Handshake
      val res = handshakeProcedure.serverPart(
        inp = process.reader,
        out = process.writer,
        hasRpc = connectionController.hasRpcConnection(),
      )

      Logger.info("Handshake result: ${res}")

      when (res) {
        HandshakeResult.Success -> {
          // Successful handshake, cancel idle timeout if running
          cancelIdleTimeout()

          // Drop any previous RPC connection before registering the new one
          connectionController.dropRpcConnection()
        }

        else -> {
          Logger.warn("Handshake with host: ${process.address} failed: ${res.retrieveErrorMessage()}")

          if (res is HandshakeResult.ClientFailure && res.redeploy) {
            Logger.info("Remote client requested server quit.")

            // Drop both connections before exiting
            supervisorScope {
              connectionController.dropRestConnection()
              connectionController.dropRpcConnection()
            }
            exitTrigger.exit("Requested by RPC client")
          } else {
            return null
          }
        }
      }

      // The connection itself runs in the outer scope, outside of the lock.
      return outerScope.launch {
        // This is the job returned to the caller and stored in the registered connection.
        val connectionJob = currentCoroutineContext().job
        // The completion handler cannot suspend, so it launches a coroutine to take the mutex. It
        // runs however the connection ends: cancelled, failed or finished.
        connectionJob.invokeOnCompletion {
          outerScope.launch {
            connectionMutex.withLock {
              // Only start idle timeout if no newer connection was accepted and no other RPC connection exists anymore.
              if (latestConnectionJob === connectionJob && !connectionController.hasRpcConnection()) {
                startIdleTimeout()
              }
            }
          }
        }
        try {
          // Ties the transport, the server and the quit logger to this connection, so all of them
          // are cancelled together with it.
          coroutineScope {
            Logger.info("Constructing stream transport for ${process.address}")
            val transport = RemoteToolboxStreamTransportImpl(
              process,
              this@coroutineScope,
              selfSettings,
              backgroundTaskScheduler,
              clock,
            )

            Logger.info("Constructing kRPC server for ${process.address}")
            val server = ToolboxKrpcServer(
              rpcServerConfig,
              transport.getTransport(logMetrics = true),
              krpcFactories,
              exitTrigger,
              clock,
              keepaliveTimeout,
              this@coroutineScope,
            )

            Logger.info("Starting RPC server for ${transport.address}")
            server.start()
            Logger.info("Started RPC server for ${transport.address}")

            // Log the client's quit reason once it arrives
            launch {
              val clientQuitRequestReason = server.quit.await()
              Logger.info("Client sent quit reason: ${clientQuitRequestReason}")
            }

            connectionController.registerRpcConnection(
              RpcAgentConnection(
                job = connectionJob,
                krpcServer = server,
              )
            )

            // awaitCancellation never returns normally; the finally block is where the server is
            // closed once the connection is cancelled.
            try {
              // Keep the connection open until cancelled, then close the server
              awaitCancellation()
            } finally {
              server.close()
            }
          }
        } catch (e: Exception) {
          // Rethrows if this connection was cancelled, so cancellation is not logged as a failure;
          // any other exception is logged and the job completes normally.
          currentCoroutineContext().ensureActive()
          Logger.warn(e, "Connection finished exceptionally")
        }
      }.also { latestConnectionJob = it }
    }
  }
}
