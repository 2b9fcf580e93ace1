package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.frontend.FrontendConstants
import com.jetbrains.toolbox.frontend.FrontendSettingsEntity
import com.jetbrains.toolbox.frontend.ToolboxRhizomeRemoteKernelRpc
import fleet.kernel.rete.collectLatest
import fleet.kernel.rete.query
import fleet.kernel.transactor
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.ClosedByInterruptException
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import kotlinx.rpc.krpc.rpcServerConfig
import kotlinx.rpc.krpc.serialization.json.json
import kotlinx.rpc.krpc.server.KrpcServer
import org.koin.core.Koin
import org.tinylog.kotlin.Logger

/**
 * The backend's side of the frontend process (`--frontend`): while the internal setting
 * [FrontendSettingsEntity.allowFrontendProcess] is on, it listens on the frontend socket
 * ([FrontendConstants.getSocketPath]) and serves the entity store to each process that connects
 * ([RhizomeRemoteKernelImpl] over kRPC), which mirrors it.
 */
class FrontendLauncher(koin: Koin) {
  private val coroutineScope: CoroutineScope = koin.get()

  init {
    coroutineScope.launch {
      query { FrontendSettingsEntity.getAllowFrontendProcess() }.collectLatest { allowed ->
        if (allowed) {
          serve(FrontendConstants.getSocketPath())
        }
      }
    }
  }

  /** Accepts frontend processes on [socketPath] until cancelled; a stale socket file is replaced. */
  internal suspend fun serve(socketPath: Path): Unit = withContext(Dispatchers.IO) {
    // collectLatest starts this in the query's own thread: yielding gives that thread back, so a
    // later value of the setting can cancel the blocked accept below.
    yield()
    Files.deleteIfExists(socketPath)
    ServerSocketChannel.open(StandardProtocolFamily.UNIX).use { server ->
      server.bind(UnixDomainSocketAddress.of(socketPath))
      Logger.info("Serving the frontend process on $socketPath")
      try {
        while (true) {
          val connection = try {
            runInterruptible { server.accept() }
          } catch (e: ClosedByInterruptException) {
            // Cancelled while waiting for a connection: the cancellation ends the loop, not the error.
            ensureActive()
            throw e
          }
          launch { serveConnection(connection) }
        }
      } finally {
        Files.deleteIfExists(socketPath)
      }
    }
  }

  private suspend fun serveConnection(connection: SocketChannel) = coroutineScope {
    val transactor = currentCoroutineContext().transactor
    val transport = FrontendSocketTransport(connection, coroutineContext)
    val server = object : KrpcServer(rpcServerConfig { serialization { json() } }, transport) {}
    server.registerService(ToolboxRhizomeRemoteKernelRpc::class) { RhizomeRemoteKernelImpl(transactor, transport) }
    try {
      transport.coroutineContext.job.join()
    } finally {
      Logger.info("The frontend process disconnected")
      server.close()
      transport.close()
    }
  }
}
