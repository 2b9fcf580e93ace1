/*
 * Accepts sockets from a server channel on one coroutine and hands them to callers of accept on
 * another, pairing each request with a socket. socketWatcher loops on the blocking
 * serverSocket.accept() and pushes each socket into a conflated channel. accept pushes its scope
 * and a CompletableDeferred into a second conflated channel, then waits on the deferred.
 * connectionBroker selects over both channels, holding at most one unclaimed socket or one waiting
 * request. When either loop ends, connectionScope is cancelled, and the broker's finally block
 * closes a held socket and fails a waiting request.
 */
package com.jetbrains.toolbox.gateway.spaceport

import com.jetbrains.toolbox.api.core.diagnostics.Logger
import java.nio.channels.ClosedChannelException
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select

/**
 * This class abstracts the connection logic to the thin-client socket channel(s). That channel
 * might receive one or more connections, so if a client starts the request to obtain a connection,
 * it will wait until a connection is established or canceled.
 */
class ThinClientConnectionBroker(
    val logger: Logger,
    val connectionScope: CoroutineScope,
    val port: Int,
    val serverSocket: ServerSocketChannel
) {

  /**
   * Incoming connections accepted from the server socket.
   */
  private val connectionChannel =
      Channel<SocketChannel>(Channel.CONFLATED, onUndeliveredElement = { it.close() }).apply {
        // Because the channel is CONFLATED, a newer socket replaces an unread one, and
        // onUndeliveredElement closes the dropped socket, so at most one socket ever waits here.
        connectionScope.invokeOnCancellation { cancel() }
      }

  /**
   * A channel to request a connection.
   */
  private val acceptChannel =
      Channel<Pair<CoroutineScope, CompletableDeferred<Result<SocketChannel>>>>(Channel.CONFLATED,
          onUndeliveredElement = { (handlerLifetime, deferredSocketChannel) ->
            deferredSocketChannel.complete(
                Result.failure(CancellationException("accept request was not delivered")))
            handlerLifetime.cancel("accept request was not delivered")
          }).apply { connectionScope.invokeOnCancellation { cancel() } }

  init {
    connectionScope.launch(Dispatchers.IO) {
      socketWatcher()
    }.invokeOnCompletion { e ->
      if (e != null && e !is CancellationException) {
        logger.info(e) { "socketWatcher - Exception while watching the socket on port $port" }
      }

      // A CancellationException, including the one socketWatcher throws when the server socket
      // closes, is passed on as the cause. Any other ending, normal or failed, cancels the scope
      // with a message and e attached, so neither loop outlives the other.
      if (e is CancellationException) {
        connectionScope.cancel(e)
      } else {
        connectionScope.cancel("socketWatcher completed", e)
      }
    }

    connectionScope.launch(Dispatchers.IO) {
      connectionBroker()
    }.invokeOnCompletion { e ->
      if (e != null && e !is CancellationException) {
        logger.info(e) { "connectionBroker - Unhandled exception on port $port" }
      }

      if (e is CancellationException) {
        connectionScope.cancel(e)
      } else {
        connectionScope.cancel("connectionBroker completed", e)
      }
    }
  }

  /**
   * An accept method, that waits until a connection is received, lifetime is canceled or the broker is closed.
   */
  suspend fun accept(handlerScope: CoroutineScope): SocketChannel {
    logger.info("accept - Requesting connection on port $port")
    val socketChannelDeferrable = CompletableDeferred<Result<SocketChannel>>()

    // The send does not suspend on a conflated channel. If an older request is still unread, it is
    // dropped: its deferred gets a failure and its handlerScope is cancelled.
    acceptChannel.send(handlerScope to socketChannelDeferrable)
    val result = socketChannelDeferrable.await()

    logger.info("accept - Connection request completed on port $port result=$result")
    // A failed result rethrows its CancellationException, so a superseded request or a broker
    // shutdown reaches the caller as cancellation.
    return result.getOrThrow()
  }

  private suspend fun socketWatcher() {
    while (connectionScope.isActive) {
      val channel = try {
        logger.info("socketWatcher - Waiting for new connection on port $port")
        serverSocket.accept().also {
          logger.info("socketWatcher - New connection accepted on port $port")
        }
      } catch (ce: ClosedChannelException) {
        logger.info(
            "socketWatcher - Server socket on port $port closed with [${ce::class.simpleName}]: ${ce.message}, stopping accepting connections")
        // Throwing ends the loop, and the completion handler in init treats this as cancellation.
        throw CancellationException("socketWatcher - Server socket on port $port closed")
      } catch (t: Throwable) {
        logger.warn(t) { "socketWatcher - Exception while accepting connection on port $port" }
        // Other accept errors are logged and retried after one second rather than stopping the
        // loop.
        delay(1000)
        continue
      }

      connectionChannel.send(channel)
    }
  }

  private suspend fun connectionBroker() {
    // These three vars are read and written only inside this coroutine's select clauses. After
    // each clause, at most one of pendingConnection and pendingConnectionRequest is non-null.
    var currentRequesterScope: CoroutineScope? = null
    var pendingConnectionRequest: CompletableDeferred<Result<SocketChannel>>? = null
    var pendingConnection: SocketChannel? = null

    try {

      while (connectionScope.isActive) {
        select<Unit> {
          acceptChannel.onReceive { (requesterScope, deferredSocketChannel) ->
            // A new request supersedes the previous requester
            currentRequesterScope?.cancel("superseded by a new accept request")
            currentRequesterScope = requesterScope
            logger.info("connectionBroker - Accept request received on port $port")
            // The superseded deferred is failed only if it is still waiting. complete on an
            // already-completed deferred has no effect.
            pendingConnectionRequest?.complete(
                Result.failure(CancellationException("superseded by a new accept request")))
            val connection = pendingConnection
            if (connection != null) {
              pendingConnection = null
              pendingConnectionRequest = null
              deferredSocketChannel.complete(Result.success(connection))
            } else {
              pendingConnectionRequest = deferredSocketChannel
            }
          }

          connectionChannel.onReceive { connection ->
            val request = pendingConnectionRequest
            logger.info("connectionBroker - Connection received on port $port")
            // currentRequesterScope is set whenever a request is stored, so this holds whenever a
            // request is waiting.
            if (request != null && currentRequesterScope != null) {
              pendingConnectionRequest = null
              request.complete(Result.success(connection))
            } else {
              // Keep only the most recent connection until someone asks for it
              pendingConnection?.close()
              pendingConnection = connection
            }
          }
        }
      }
    } finally {
      logger.info(
          "connectionBroker - Completed on port $port, terminating pending requests and connections")
      // This also runs on cancellation, so a held socket is closed, a waiting accept throws
      // instead of hanging, and the last requester's scope is cancelled.
      pendingConnection?.close()
      pendingConnectionRequest?.complete(
          Result.failure(CancellationException("connection broker completed")))
      currentRequesterScope?.cancel("connectionBroker completed")
    }
  }
}
