package com.jetbrains.app.daemon.endpoints.runtime.client

import com.jetbrains.app.daemon.endpoints.runtime.shared.InOutSerializers
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.Json
import org.tinylog.kotlin.Logger
import kotlin.time.Duration.Companion.seconds

private val daemonWsJson = Json {
  encodeDefaults = true
  ignoreUnknownKeys = true
}

/**
 * Opens the daemon websocket at [path] and hands [block] the decoded messages it sends. When the
 * connection fails (not when [block] ends or is cancelled), [onRetry] is awaited and, a second
 * later, the socket is opened again, and [block] runs again on the new one.
 */
suspend fun <T> HttpClient.clientWebSocket(
  path: String,
  deserializer: DeserializationStrategy<T>,
  onRetry: suspend () -> Unit,
  block: suspend (ReceiveChannel<T>) -> Unit,
) {
  retrying(path, onRetry) {
    webSocket(path) {
      val messages = Channel<T>(Channel.UNLIMITED)
      coroutineScope {
        launch {
          try {
            for (frame in incoming) {
              if (frame is Frame.Text) messages.send(daemonWsJson.decodeFromString(deserializer, frame.readText()))
            }
            // The daemon ended the stream (it stopped or restarts): a block still reading fails, so the socket is opened again.
            messages.close(IOException("The daemon closed $path"))
          } catch (e: Throwable) {
            messages.close(e)
            throw e
          }
        }
        block(messages)
        coroutineContext.cancelChildren()
      }
    }
  }
}

/**
 * Like [clientWebSocket], for a socket that also takes messages: what [block] sends on its
 * [SendChannel] is encoded with [InOutSerializers.outgoing] and written to the daemon.
 */
suspend fun <In, Out> HttpClient.clientWebSocketInOut(
  path: String,
  serializers: InOutSerializers<In, Out>,
  onRetry: suspend () -> Unit,
  block: suspend (ReceiveChannel<In>, SendChannel<Out>) -> Unit,
) {
  retrying(path, onRetry) {
    webSocket(path) {
      val messages = Channel<In>(Channel.UNLIMITED)
      val replies = Channel<Out>(Channel.UNLIMITED)
      coroutineScope {
        launch {
          try {
            for (frame in incoming) {
              if (frame is Frame.Text) messages.send(daemonWsJson.decodeFromString(serializers.incoming, frame.readText()))
            }
            messages.close(IOException("The daemon closed $path"))
          } catch (e: Throwable) {
            messages.close(e)
            throw e
          }
        }
        val writer = launch {
          for (reply in replies) send(Frame.Text(daemonWsJson.encodeToString(serializers.outgoing, reply)))
        }
        try {
          block(messages, replies)
        } finally {
          replies.close()
        }
        writer.join()
        coroutineContext.cancelChildren()
      }
    }
  }
}

private suspend fun retrying(path: String, onRetry: suspend () -> Unit, connect: suspend () -> Unit) {
  while (true) {
    try {
      connect()
      return
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      Logger.warn(e) { "Daemon websocket $path failed, retrying" }
      onRetry()
      // A daemon that is up but refuses the socket is not asked again at once.
      delay(1.seconds)
    }
  }
}
