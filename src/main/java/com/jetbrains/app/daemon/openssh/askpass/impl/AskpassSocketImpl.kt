/*
 * Serves askpass prompts over a Unix domain socket: each client sends a session id and a prompt
 * joined by this instance's random separator, an AskpassHandler answers it, and the answer is
 * written back before the connection closes. run binds the socket and collects requests from one
 * selector loop in handleSocket, which accepts, reads and writes. handleInputRequest stores each
 * answer in the shared answers map and switches the connection to writing, so a later select
 * writes and closes it.
 */
package com.jetbrains.app.daemon.openssh.askpass.impl

import com.jetbrains.app.daemon.openssh.askpass.AskpassHandler
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.debug
import com.jetbrains.app.logger.error
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.trace
import com.jetbrains.app.logger.warn
import com.jetbrains.app.os.Os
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
import kotlin.text.Charsets
import kotlin.uuid.Uuid
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

private val LOG = Logger.tag("ssh-askpass")

class AskpassSocketImpl(private val askpassHandler: AskpassHandler, val socketPath: Path) {
    // Clients must put this exact string between session id and prompt, e.g. "s1" + separator +
    // "Password:" yields session "s1" and prompt "Password:"; it is new for each instance.
    val separator = Uuid.random().toString()

    private data class RequestInput(
        val conn: SocketChannel,
        val sessionId: String,
        val full: String,
        val prompt: String,
    )

    // Answers waiting to be written, keyed by connection; filled by handleInputRequest and read
    // and cleared by the selector loop on another thread, hence a concurrent map.
    private val answers = ConcurrentHashMap<SocketChannel, String>()

    private fun initSocket(): ServerSocketChannel {
        socketPath.createParentDirectories()
        // A leftover file at the path would make bind fail, so it is removed first.
        if (socketPath.exists()) {
            socketPath.deleteExisting()
        }

        val server = SelectorProvider.provider().openServerSocketChannel(StandardProtocolFamily.UNIX)
        server.configureBlocking(false)
        server.bind(UnixDomainSocketAddress.of(socketPath))

        // Restricts the socket file to its owner, on Unix only.
        if (Os.isUnix) {
            val perms = PosixFilePermissions.fromString("rwx------") // 0700
            Files.setPosixFilePermissions(socketPath, perms)
        }

        LOG.debug("Server socket channel created for $socketPath")

        return server
    }

    suspend fun run() = withContext(Dispatchers.IO) {
        val server = initSocket()
        val selector = Selector.open()
        server.register(selector, SelectionKey.OP_ACCEPT)
        try {
            // Requests are handled one at a time by this collector; up to 10 parsed requests can
            // wait before the selector loop suspends in send.
            handleSocket(server, selector).buffer(10).collect { input -> handleInputRequest(selector, input) }
        } catch (e: Exception) {
            // Rethrows when the coroutine was cancelled, so cancellation is not logged as an
            // error; other failures are logged and end run normally.
            currentCoroutineContext().ensureActive()
            LOG.error("Error in askpass socket processing", e)
        } finally {
            // Closes every channel still registered: the server, accepted connections and those
            // awaiting an answer.
            selector.keys().forEach { runCatching { it.channel().close() } }
            selector.close()
            server.close()
            runCatching { Files.deleteIfExists(socketPath) }
        }
    }

    private fun handleSocket(server: ServerSocketChannel, selector: Selector): Flow<RequestInput> = channelFlow {
        withContext(Dispatchers.IO) {
            val readBuffer = ByteBuffer.allocate(16 * 1024)

            while (currentCoroutineContext().isActive) {
                LOG.trace("Going to select $socketPath")
                // The 2-second timeout wakes the loop regularly so it can see cancellation even
                // when no client is active.
                val selected = selector.select(2000L)
                if (selected <= 0) continue

                val selectedKeys = selector.selectedKeys().iterator()
                while (selectedKeys.hasNext()) {
                    val key = selectedKeys.next()
                    // Selected keys must be removed by hand, or the same key would be handled
                    // again on the next select.
                    selectedKeys.remove()
                    if (!key.isValid) continue

                    if (key.isAcceptable) {
                        try {
                            val ch = server.accept()
                            LOG.info("Accepted connection")
                            ch.configureBlocking(false)
                            ch.register(selector, SelectionKey.OP_READ)
                        } catch (e: IOException) {
                            LOG.warn("Failed to accept connection", e)
                        }
                    }

                    if (key.isReadable) {
                        val ch = key.channel() as SocketChannel
                        LOG.info("Started reading")
                        // The buffer is shared by all connections and reset per read; only one
                        // read is made per readiness, so a request over 16 KiB or split across
                        // reads is parsed from what that read returned.
                        readBuffer.clear()
                        val timedOut = try {
                            withTimeoutOrNull(1000L) {
                                runInterruptible { ch.read(readBuffer) }
                                false
                            } ?: true
                        } catch (e: IOException) {
                            LOG.warn("Failed to read from connection", e)
                            ch.close()
                            continue
                        }
                        LOG.info("Finished reading, timed out: $timedOut")
                        // At end of stream nothing is read, the position stays 0 and full is
                        // empty.
                        val readSize = readBuffer.position()
                        readBuffer.flip()
                        val full = StandardCharsets.UTF_8.decode(readBuffer).toString()
                        LOG.debug("Got prompt of length $readSize:\n$full")
                        // Exactly two parts are required: an empty read gives one part and a
                        // prompt containing the separator again gives three, and both close the
                        // connection.
                        val (sessionId, prompt) = full.split(separator).also { l ->
                            if (l.size != 2) {
                                LOG.warn("Got incorrect prompt: $full")
                                // Closing drops the connection from the selector, so a peer that
                                // has closed its end does not keep it readable.
                                ch.close()
                                continue
                            }
                        }
                        // The connection stays registered for reading until handleInputRequest
                        // re-registers it.
                        send(RequestInput(ch, sessionId, full, prompt))
                    }

                    if (key.isWritable) {
                        val ch = key.channel() as SocketChannel
                        // With no stored answer nothing is written, and the client only sees the
                        // connection close.
                        answers[ch]?.let { result ->
                            val buf = ByteBuffer.wrap(result.toByteArray(Charsets.UTF_8))
                            while (buf.hasRemaining()) ch.write(buf)
                        }
                        // Removing the entry before closing keeps closed channels out of the map.
                        answers.remove(ch)
                        ch.close()
                    }
                }
            }
        }
    }

    private suspend fun handleInputRequest(selector: Selector, requestInput: RequestInput) {
        withContext(Dispatchers.Default) {
            val (conn, sessionId, full, prompt) = requestInput
            // The handler runs on the Default dispatcher, off the IO thread running the selector
            // loop.
            askpassHandler.handleAskpass(sessionId, prompt)?.let { ans ->
                answers[conn] = ans
            } ?: LOG.warn("Unhandled prompt:\n$full")

            // conn is already registered, so this replaces its interest set with write only; the
            // loop then answers and closes it, even when the handler returned null.
            conn.register(selector, SelectionKey.OP_WRITE)
        }
    }
}
