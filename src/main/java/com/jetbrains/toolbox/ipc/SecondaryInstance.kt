/*
 * Lets a secondary process reach the already running main instance over a Unix domain socket,
 * either to ask for the main instance's pid through a healthcheck or to forward its own command
 * line and parse the reply into a CommandLineResult. Both public calls go through the private
 * sendToMain. It encodes the request, gets a channel from getConnectedChannel (retrying failed
 * connections only when asked to wait), writes the request once and reads the reply until end of
 * stream, all through one 16384-byte buffer. All progress messages pass through writeLn.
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
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay
import org.tinylog.Level
import org.tinylog.kotlin.Logger

class SecondaryInstance internal constructor(
  private val logger: BootstrapLogger,
  private val pid: Long,
  private val socketPath: Path,
  private val socketTimeout: Duration,
) : IpcStartResult {
  /**
   * Passes false for waiting, so a failed connection is rethrown at once instead of retried. A
   * reply that cannot be parsed ends in error(), and a parsed reply of any other request type
   * fails the require check.
   */
  suspend fun getMainInstancePid(logLevel: Level): Long {
    val response = this.sendToMain(IpcRequest.HealthcheckRequest(pid), false, logLevel)

    val result = try {
      IpcRequest.parseMessage(response)
    }
    catch (e: IpcRequestParseException) {
      error("unexpected response from the main instance: $response")
    }

    require(result is IpcRequest.HealthcheckResponse) {
      "unexpected response from the main instance: ${result.blurredMessage}"
    }

    return result.pid
  }

  /**
   * Agent calls forward the arguments untouched, while all others get a command-origin flag added.
   * Waiting is enabled, so connection failures are retried until socketTimeout has passed.
   */
  suspend fun sendToMain(isAgent: Boolean, cli: ApplicationStartInfo): CommandLineResult {
    val args = if (isAgent) {
      cli.arguments
    }
    else {
      getArgsWithOrigin(cli)
    }

    val request = IpcRequest.SecondaryCliRequest(isAgent, args.toList(), this.pid)
    val response = this.sendToMain(request, true, Level.INFO)
    val result = CommandLineResult.parse(response) ?: throw MalformedCliResponseException(response)

    writeLn(Level.INFO, "Got reply from the main instance")
    return result
  }

  /**
   * Keeps a leading non-dash argument first. With type T, ["open", "-x"] becomes ["open",
   * "--command-origin=T", "-x"], ["-x"] becomes ["--command-origin=T", "-x"] and [] becomes
   * ["--command-origin=T"]. If any argument already starts with --command-origin, the arguments
   * are returned as they are.
   */
  private fun getArgsWithOrigin(cli: ApplicationStartInfo): Array<String> {
    val originArg = arrayOf("--command-origin=" + cli.type)
    val hasOrigin = cli.arguments.any { it.startsWith("--command-origin") }

    if (hasOrigin) {
      return cli.arguments
    }

    return when {
      cli.arguments.isEmpty() -> originArg
      cli.arguments[0].startsWith("-") -> originArg + cli.arguments
      else -> arrayOf(cli.arguments[0]) + originArg + cli.arguments.drop(1)
    }
  }

  private suspend fun sendToMain(value: IpcRequest, waitForMainInstanceListening: Boolean, logLevel: Level): String {
    val valueBytes = value.message.encodeToByteArray()

    // The limit matches the buffer allocated below, so a message of 16384 bytes or more is
    // rejected before any connection attempt.
    require(valueBytes.size < 16384) {
      "too much data to send: ${valueBytes.size} bytes, max is 16384 bytes"
    }

    val socketAddress = UnixDomainSocketAddress.of(this.socketPath)

    writeLn(logLevel, "Connecting to $socketAddress")

    val started = System.nanoTime()

    // retry until the main instance accepts the connection or the timeout expires
    while (true) {
      val ch = try {
        this.getConnectedChannel(socketAddress, logLevel)
      }
      catch (e: Throwable) {
        if (!waitForMainInstanceListening) {
          throw e
        }

        // Elapsed time counts from the first attempt, so the timeout covers all retries together
        // rather than each one.
        if ((System.nanoTime() - started).toDuration(DurationUnit.NANOSECONDS) > this.socketTimeout) {
          throw IpcTimeoutException("Connection to the main instance timed out after ${this.socketTimeout}")
        }

        // The likely cause is picked by matching exception message text. Any other failure gets no
        // suffix.
        val reason = when {
          e is ConnectException && e.message?.contains("refused") == true -> "no one is listening at $socketAddress"
          e is SocketException && e.message?.contains("maximum connections reached") == true -> "out of ports"
          else -> null
        }

        val suffix = if (reason != null) ". Most likely reason: $reason." else ""

        if (waitForMainInstanceListening) {
          writeLn(Level.INFO, "Failed to connect to $socketAddress$suffix")
        }
        else {
          val message = "Failed to connect to $socketAddress$suffix"
          if (this.logger.isTinylogEnabled) {
            Logger.warn(e, message)
          }
          else {
            this.logger.messages.add(BootstrapLogger.LogEntry(Level.WARN, message, e))
            this.logger.writeln(Level.WARN, message + "\n" + e)
          }
        }

        // Waits half a second before the next attempt, which opens a fresh channel because the
        // failed one was closed in getConnectedChannel.
        delay(500.milliseconds)

        continue
      }

      // use closes the channel once the reply has been read or an exception escapes. The buffer is
      // flipped to read mode so writeOnce sends exactly the encoded bytes, and the same buffer is
      // then passed on for the reply.
      return ch.use { chan ->
        val buf = ByteBuffer.allocate(16384)
        buf.put(valueBytes)
        buf.flip()

        chan.writeOnce(buf) { writeLn(logLevel, it) }

        writeLn(logLevel, "waiting for response")

        chan.readUntilEof(buf, this.socketTimeout) { writeLn(logLevel, it) }
      }
    }
  }

  private suspend fun getConnectedChannel(socketAddress: UnixDomainSocketAddress, logLevel: Level): SocketChannel {
    // Non-blocking mode lets connect return before the connection completes, so finishConnect is
    // polled every 100 ms until socketTimeout, measured from this call.
    val ch = SocketChannel.open(StandardProtocolFamily.UNIX)
    try {
      ch.configureBlocking(false)

      val started = System.nanoTime()
      if (ch.connect(socketAddress)) {
        return ch
      }

      while (true) {
        if (ch.finishConnect()) {
          break
        }

        writeLn(logLevel, "finishConnect didn't succeed instantly, retrying in 100ms")

        if ((System.nanoTime() - started).toDuration(DurationUnit.NANOSECONDS) > this.socketTimeout) {
          throw IpcTimeoutException("Connection to the main instance timed out after ${this.socketTimeout}")
        }

        delay(100.milliseconds)
      }

      writeLn(logLevel, "Connected to $socketAddress")
      return ch
    } catch (e: Throwable) {
      ch.close()
      throw e
    }
  }

  /**
   * TRACE messages are written only when trace is enabled, INFO messages always, and every other
   * level is downgraded to TRACE under the same check. Each message goes to tinylog when it is
   * enabled, or else is both kept in logger.messages and written through logger.writeln.
   */
  private fun writeLn(level: Level, message: String) {
    when (level) {
      Level.TRACE -> {
        if (this.logger.isTraceEnabled) {
          if (this.logger.isTinylogEnabled) {
            Logger.trace(message)
          }
          else {
            this.logger.messages.add(BootstrapLogger.LogEntry(Level.TRACE, message))
            this.logger.writeln(Level.TRACE, message)
          }
        }
      }
      Level.INFO -> {
        if (this.logger.isTinylogEnabled) {
          Logger.info(message)
        }
        else {
          this.logger.messages.add(BootstrapLogger.LogEntry(Level.INFO, message))
          this.logger.writeln(Level.INFO, message)
        }
      }
      else -> {
        if (this.logger.isTraceEnabled) {
          if (this.logger.isTinylogEnabled) {
            Logger.trace(message)
          }
          else {
            this.logger.messages.add(BootstrapLogger.LogEntry(Level.TRACE, message))
            this.logger.writeln(Level.TRACE, message)
          }
        }
      }
    }
  }
}
