/*
 * Connects this process to the main instance over a Unix domain socket, sends one IpcRequest and
 * returns the main instance's text reply. The public methods build a request (a healthcheck or the
 * forwarded command-line arguments), pass it to the private sendToMain, and parse what comes back.
 * sendToMain can retry getConnectedChannel every 500 ms until socketTimeout, then calls writeOnce
 * and readUntilEof on one shared buffer. Progress messages go through writeLn, which chooses
 * between tinylog and the bootstrap logger's own message list.
 */
package com.jetbrains.toolbox.ipc

import com.jetbrains.toolbox.ApplicationStartInfo
import com.jetbrains.toolbox.CommandLineResult
import com.jetbrains.toolbox.log.BootstrapLogger
import java.net.ConnectException
import java.net.SocketException
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel
import java.nio.file.Path
import kotlin.io.use
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.nanoseconds
import kotlinx.coroutines.delay
import org.tinylog.Level
import org.tinylog.kotlin.Logger

/**
 * Serves both as the limit on an encoded request and as the capacity of the exchange buffer; a
 * request must be strictly smaller, so 16383 bytes passes and 16384 fails.
 */
private const val SOCKET_SIZE_BYTES = 16384

class SecondaryInstance private constructor(
  private val logger: BootstrapLogger,
  private val pid: Long,
  private val socketPath: Path,
  private val socketTimeout: Duration
) : com.jetbrains.toolbox.ipc.IpcStartResult {

  suspend fun getMainInstancePid(logLevel: Level): Long {
    // The healthcheck does not wait for a listener, so the first connection error is rethrown to
    // the caller.
    val response = sendToMain(IpcRequest.HealthcheckRequest(pid), false, logLevel)

    val healthCheckResponse = try {
      IpcRequest.parseMessage(response)
    } catch (_: IpcRequestParseException) {
      error("unexpected response from the main instance: ${response}")
    }

    if (healthCheckResponse !is IpcRequest.HealthcheckResponse) {
      throw IllegalArgumentException("unexpected response from the main instance: ${healthCheckResponse.blurredMessage}")
    }

    return healthCheckResponse.pid
  }

  suspend fun sendToMain(isAgent: Boolean, cli: ApplicationStartInfo): CommandLineResult {
    // Forwarding the command line waits for the main instance and logs at INFO; if
    // CommandLineResult.parse returns null, MalformedCliResponseException is thrown.
    val response = sendToMain(
      IpcRequest.SecondaryCliRequest(isAgent, cli.arguments.toList(), pid), true, Level.INFO
    )

    val reply = CommandLineResult.parse(response) ?: throw MalformedCliResponseException(response)
    writeLn(Level.INFO, "Got reply from the main instance")
    return reply
  }

  private suspend fun sendToMain(
    value: IpcRequest,
    waitForMainInstanceListening: Boolean,
    logLevel: Level
  ): String {
    val valueBytes = value.message.encodeToByteArray()
    require(valueBytes.size < SOCKET_SIZE_BYTES) {
      "too much data to send: ${valueBytes.size} bytes, max is $SOCKET_SIZE_BYTES bytes"
    }

    val socketAddress = UnixDomainSocketAddress.of(socketPath)
    writeLn(logLevel, "Connecting to $socketAddress")

    // Taken once before the loop, so socketTimeout bounds all retries together, while
    // getConnectedChannel also times each single attempt on its own clock.
    val started = System.nanoTime()

    var toMain: SocketChannel? = null

    // Retry connecting until the main instance accepts or the timeout elapses
    while (toMain == null) {
      try {
        toMain = getConnectedChannel(socketAddress, logLevel)
      } catch (e: Throwable) {
        if (!waitForMainInstanceListening) {
          throw e
        }

        // With a 5 s timeout, failures keep retrying until more than 5 s have passed since
        // started; the attempts are spaced by the 500 ms delay plus the time each attempt takes.
        val elapsed = (System.nanoTime() - started).nanoseconds
        if (elapsed > socketTimeout) {
          throw IpcTimeoutException("Connection to the main instance timed out after $socketTimeout")
        }

        // The cause is guessed only from substrings of the exception message; any other failure
        // gets the plain message.
        val explanation = when {
          e is ConnectException && e.message?.contains("refused") == true -> "no one is listening at $socketAddress"
          e is SocketException && e.message?.contains("maximum connections reached") == true -> "out of ports"
          else -> null
        }

        val message = "Failed to connect to $socketAddress" + if (explanation != null) {
          ". Most likely reason: $explanation."
        } else ""

        if (waitForMainInstanceListening) {
          writeLn(Level.INFO, message)
        } else if (logger.isTinylogEnabled) {
          Logger.warn(e, message)
        } else {
          logger.messages += BootstrapLogger.LogEntry(Level.WARN, message, e)
          logger.writeln(Level.WARN, message + "\n" + e)
        }

        delay(500.milliseconds)
      }
    }

    // use closes the channel after the exchange, including when writing or reading throws.
    return toMain.use { chan ->
      val buf = ByteBuffer.allocate(SOCKET_SIZE_BYTES).apply {
        put(valueBytes)
        // flip sets the limit to the message length and the position to 0, so only the encoded
        // bytes are sent, not the whole 16384-byte buffer.
        flip()
      }

      chan.writeOnce(buf) { writeLn(logLevel, it) }

      writeLn(logLevel, "waiting for response")
      // The buffer is reused for the reply, and the string returned here becomes the result of
      // sendToMain.
      chan.readUntilEof(buf, socketTimeout) { writeLn(logLevel, it) }
    }
  }

  private suspend fun getConnectedChannel(
    socketAddress: UnixDomainSocketAddress,
    logLevel: Level
  ): SocketChannel {
    val channel = SocketChannel.open(StandardProtocolFamily.UNIX)
    try {
      // Non-blocking mode makes connect return at once; when it returns false, finishConnect is
      // polled every 100 ms with a suspending delay, so the thread is not blocked.
      channel.configureBlocking(false)

      val started = System.nanoTime()
      if (channel.connect(socketAddress)) {
        return channel
      }

      while (!channel.finishConnect()) {
        writeLn(logLevel, "finishConnect didn't succeed instantly, retrying in 100ms")

        val elapsed = (System.nanoTime() - started).nanoseconds
        if (elapsed > socketTimeout) {
          throw IpcTimeoutException("Connection to the main instance timed out after $socketTimeout")
        }
        delay(100.milliseconds)
      }

      writeLn(logLevel, "Connected to $socketAddress")
      return channel
    } catch (e: Throwable) {
      // Any failure, including the timeout, closes the channel before rethrowing, so callers only
      // ever receive connected channels.
      channel.close()
      throw e
    }
  }

  /**
   * INFO is always logged. TRACE and every other level are logged only when trace is enabled, and
   * then as TRACE. Tinylog is used when enabled; otherwise the entry is appended to
   * logger.messages and written with logger.writeln.
   */
  private fun writeLn(level: Level, message: String) {
    when (level) {
      Level.INFO -> if (logger.isTinylogEnabled) {
        Logger.info(message)
      } else {
        logger.messages += BootstrapLogger.LogEntry(Level.INFO, message)
        logger.writeln(Level.INFO, message)
      }

      Level.TRACE -> if (logger.isTraceEnabled) {
        if (logger.isTinylogEnabled) {
          Logger.trace(message)
        } else {
          logger.messages += BootstrapLogger.LogEntry(Level.TRACE, message)
          logger.writeln(Level.TRACE, message)
        }
      }

      else -> if (logger.isTraceEnabled) {
        if (logger.isTinylogEnabled) {
          Logger.trace(message)
        } else {
          logger.messages += BootstrapLogger.LogEntry(Level.TRACE, message)
          logger.writeln(Level.TRACE, message)
        }
      }
    }
  }
}
