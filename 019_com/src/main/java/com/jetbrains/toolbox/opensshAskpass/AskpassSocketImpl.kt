/*
 * Runs a Unix domain socket server that takes askpass prompts from clients, hands each one to an
 * AskpassHandler, and writes the answer back on the same connection. The constructor clears any
 * old socket file, binds a non-blocking server channel, limits the file to its owner on Unix, and
 * registers the channel with a selector. runInScope starts two coroutines. An IO loop accepts,
 * reads and writes through the selector and passes parsed prompts through a shared flow. A
 * collector asks the handler, stores answers in a concurrent map and switches the connection to
 * writing. If either coroutine fails, or the scope is cancelled, every channel, the selector and
 * the socket file are released.
 */
package com.jetbrains.toolbox.opensshAskpass

import com.jetbrains.toolbox.platform.logging.logPrefixContext
import com.jetbrains.toolbox.platform.os.systemInfo.Os
import java.io.IOException
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SelectionKey
import java.nio.channels.Selector
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.channels.spi.SelectorProvider
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.createParentDirectories
import kotlin.io.path.deleteExisting
import kotlin.io.path.exists
import kotlin.time.Duration.Companion.seconds
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.tinylog.kotlin.Logger

class AskpassSocketImpl(private val askpassHandler: AskpassHandler, providedSocketPath: Path, private val socketUuid: String) {
  companion object {
    /**
     * Caps how long reading one request may take before whatever bytes have arrived are used as
     * the message.
     */
    private val connectionTimeout = 1.seconds
  }

  // Separates the session id from the prompt in incoming messages
  @OptIn(ExperimentalUuidApi::class)
  val separator = Uuid.random().toString()

  /**
   * Parent directories are created and any leftover file is deleted first, because binding a Unix
   * socket to an existing path fails.
   */
  val socketPath = providedSocketPath.also { it.createParentDirectories().also { if (it.exists()) it.deleteExisting() }}
  private val serverSocketChannel =
    SelectorProvider.provider().openServerSocketChannel(StandardProtocolFamily.UNIX).apply {
      configureBlocking(false)
      bind(UnixDomainSocketAddress.of(socketPath))
      if (Os.isUnix()) {
        // Owner-only permissions keep other local users from connecting to the socket.
        val permissions = PosixFilePermissions.fromString("rwx------")
        Files.setPosixFilePermissions(socketPath, permissions)
      }
      Logger.debug("Server socket channel created for $socketPath")
    }
  private val selector: Selector = Selector.open().also { selector ->
    serverSocketChannel.register(selector, SelectionKey.OP_ACCEPT)
  }

  /**
   * Answers keyed by connection; the collector writes them on Dispatchers.Default while the IO
   * loop reads and removes them.
   */
  private val answers = ConcurrentHashMap<SocketChannel, String>()

  fun runInScope(coroutineScope: CoroutineScope): Job {
    // With no buffer, emit suspends until the collector takes the value, so the selector loop
    // waits while an earlier prompt is still being handled.
    val requestInput = MutableSharedFlow<RequestInput>()
    return coroutineScope.launch(logPrefixContext("Unix socket $socketUuid")) {
      try {
        coroutineScope {
          launch {
            handleSocket(requestInput::emit)
          }
          launch {
            handleInputRequests(requestInput)
          }
        }
      } catch (ex: Exception) {
        // Rethrows when the job was cancelled, so cancellation is not logged as an error.
        currentCoroutineContext().ensureActive()
        Logger.error(ex, "Error in askpass socket processing")
      } finally {
        closeResources()
      }
    }
  }

  private fun closeResources() {
    // Closes every channel still registered, including the server channel and any pending client
    // connections.
    runCatching { selector.keys().toList().forEach { it.channel().close() } }
    runCatching { selector.close() }
    runCatching { serverSocketChannel.close() }
    runCatching { Files.deleteIfExists(socketPath) }
    answers.clear()
  }

  private data class RequestInput(val conn: SocketChannel, val sessionId: String, val full: String, val prompt: String)

  private suspend fun handleSocket(onRequestInput: suspend (RequestInput) -> Unit) = withContext(Dispatchers.IO) {
    /**
     * The buffer is reused for every read, so a message longer than 16384 bytes is cut off.
     */
    val readBuffer: ByteBuffer = ByteBuffer.allocate(16384)
    while (currentCoroutineContext().isActive) {
      Logger.trace("Going to select $socketPath")
      // The two-second timeout lets the loop recheck isActive even when no client connects.
      if (selector.select(2000) > 0) {
        val keys = selector.selectedKeys()
        val iterator = keys.iterator()
        while (iterator.hasNext()) {
          val key = iterator.next()
          // Selected keys stay in the set until removed, so each key is dropped before handling.
          iterator.remove()

          if (!key.isValid) continue

          if (key.isAcceptable) {
            try {
              val accepted = serverSocketChannel.accept()
              Logger.info("Accepted connection")
              accepted.configureBlocking(false)
              accepted.register(selector, SelectionKey.OP_READ)
            } catch (ex: IOException) {
              Logger.warn(ex, "Failed to accept connection")
            }
          }

          if (key.isReadable) {
            val conn = key.channel() as SocketChannel
            Logger.info("Started reading")
            readBuffer.clear()
            // A missing result means the read did not finish in time
            val timedOut = try {
              // Only one read is made. A null result from the timeout becomes true.
              withTimeoutOrNull(connectionTimeout) {
                runInterruptible { conn.read(readBuffer) }
                false
              } ?: true
            } catch (ex: IOException) {
              Logger.warn(ex, "Failed to read from connection")
              conn.close()
              continue
            }
            Logger.info("Finished reading, timed out: $timedOut")
            val length = readBuffer.position()
            val full = StandardCharsets.UTF_8.decode(readBuffer.flip()).toString()
            Logger.debug("Got prompt of length $length:\n$full")

            // For example, "abc" + separator + "Password:" gives session id "abc" and prompt
            // "Password:". No separator, or more than one, gives a part count other than two.
            val split = full.split(separator)
            if (split.size != 2) {
              Logger.warn("Got incorrect prompt: $full")
              conn.close()
              continue
            }
            val sessionId = split[0]
            val prompt = split[1]
            onRequestInput(RequestInput(conn, sessionId, full, prompt))

          }

          if (key.isWritable) {
            val conn = key.channel() as SocketChannel
            val answer = answers[conn]
            // When the handler gave no answer, nothing is written and the connection is simply
            // closed.
            answer?.let {
              val data = ByteBuffer.wrap(answer.toByteArray())
              while (data.hasRemaining()) {
                conn.write(data)
              }
            }
            // Each connection carries exactly one prompt and one reply, then is closed.
            answers.remove(conn)
            conn.close()
          }
        }
      }
    }
  }

  private suspend fun handleInputRequests(inputRequests: Flow<RequestInput>) = withContext(Dispatchers.Default) {
    inputRequests.collect { (conn, sessionId, full, prompt) ->
      val handled = askpassHandler.handleAskpass(sessionId, prompt)
      if (handled != null) {
        answers[conn] = handled
      } else {
        Logger.warn("Unhandled prompt:\n$full")
      }
      // The channel is already registered with this selector, so this replaces its interest set
      // with OP_WRITE. This happens even for unhandled prompts, so that the loop closes the
      // connection.
      conn.register(selector, SelectionKey.OP_WRITE)
    }
  }
}
