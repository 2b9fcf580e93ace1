/*
 * Runs the main-instance side of an IPC link over a Unix domain socket. A non-blocking server
 * channel bound at socketPath accepts connections from other processes, reads one request from
 * each, parses it as an IpcRequest and writes one reply. startIpc is called after construction; it
 * registers deletion of the socket file on exit and launches two coroutines, the accept loop and a
 * periodic self-check. Both share the server channel through an AtomicReference, so the self-check
 * can swap in a rebound channel while the accept loop keeps listening. The stopRequested flag ends
 * both loops.
 */
package com.jetbrains.toolbox.ipc

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.ExitTrigger
import com.jetbrains.toolbox.ToolboxApplication
import com.jetbrains.toolbox.withAppendedLogPrefix
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.log.BootstrapLogger
import java.lang.management.ManagementFactory
import java.net.BindException
import java.net.SocketException
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ClosedChannelException
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermission
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.io.path.createParentDirectories
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.tinylog.Level

class MainInstanceImpl internal constructor(
  internal val logger: BootstrapLogger,
  internal val pid: Long,
  serverChannel: ServerSocketChannel,
  internal val socketPath: Path,
  internal val socketTimeout: Duration,
  private val selfCheckInterval: Duration,
) : MainInstance {

  /**
   * Held atomically because the self-check replaces it after rebinding while readLoop reads it on
   * each pass. readLoop compares the channel it used with the current one to tell a swapped socket
   * from a closed one.
   */
  private val serverSocket = AtomicReference(serverChannel)

  /**
   * Checked at the top of both loops. Once it is true, readLoop closes the current channel and
   * returns, and the self-check returns before its next pass.
   */
  internal val stopRequested = AtomicBoolean(false)

  /**
   * These counters only number the log prefixes: incoming connections, outgoing self-checks, and
   * incoming healthchecks that carry this process's own pid.
   */
  private val incomingCount = AtomicLong(0)
  private val outgoingSelfCheckCount = AtomicLong(0)
  private val incomingSelfCheckCount = AtomicLong(0)

  /**
   * True only when a JVM input argument contains a jdwp agent flag. Any failure to read the
   * arguments yields false. The self-check's start message states it.
   */
  internal val isDebuggerAttachAllowed = try {
    val jvmArguments = ManagementFactory.getRuntimeMXBean().inputArguments
    val canAttach = jvmArguments.any { it.contains("-agentlib:jdwp") }
    if (canAttach) {
      logger.info("Debugger can be attached")
    } else {
      logger.info("Debugger can not be attached")
    }
    canAttach
  } catch (t: Throwable) {
    logger.warn(t, "Failed to check if debugger can be attached")
    false
  }

  /**
   * The guard passes only on snapshot builds or when TEAMCITY_VERSION is set; otherwise require
   * throws IllegalArgumentException.
   */
  fun requestIpcStopTestOnly() {
    require(Build.isSNAPSHOT || System.getenv("TEAMCITY_VERSION") != null)

    logger.info("stopping IPC")
    stopRequested.set(true)
  }

  /**
   * Closing the channel here makes readLoop's next accept throw ClosedChannelException. That exits
   * the app unless the self-check has already swapped in a new channel.
   */
  fun closeSocketTestOnly() {
    require(Build.isSNAPSHOT || System.getenv("TEAMCITY_VERSION") != null)
    closeWithLoggingSafe(serverSocket.get())
  }

  /**
   * Every failure is logged and swallowed, so callers in exit hooks and loops carry on.
   */
  private fun closeWithLoggingSafe(channel: ServerSocketChannel) {
    try {
      logger.info("Closing server socket")
      channel.close()
      logger.info("Closed server socket")
    } catch (e: Throwable) {
      logger.error(e, "Failed to close server socket")
    }
  }

  override fun startIpc(app: ToolboxApplication) {
    try {
      logger.info("Launching as the main instance, pid=$pid, socketPath=$socketPath")
      val scope = app.koin.scopeRegistry.rootScope.get<CoroutineScope>()
      val exitTrigger = app.koin.scopeRegistry.rootScope.get<ExitTrigger>()
      // Removing the socket file on exit lets a later process bind the same path.
      exitTrigger.beforeExit {
        Files.deleteIfExists(socketPath)
      }
      // Each launch gets its own view of Dispatchers.IO limited to one thread at a time.
      scope.launch(Dispatchers.IO.limitedParallelism(1)) {
        readLoop(app)
      }

      scope.launch(Dispatchers.IO.limitedParallelism(1)) {
        runWeAreStillMainInstanceCheck(exitTrigger)
      }
    } catch (ex: Throwable) {
      // The error is rethrown so the caller sees that IPC did not start.
      logger.error(ex, "Failed to start IPC")
      throw ex
    }
  }

  /**
   * accept on the non-blocking channel returns null when nothing is waiting, so the loop polls
   * every 100 ms. One 16 KiB buffer is reused for every connection. A SocketException skips only
   * that connection. A ClosedChannelException stops the app only if the channel that threw is
   * still the current one.
   */
  private suspend fun readLoop(app: ToolboxApplication) {
    logger.info("Listening for incoming connections on $socketPath")
    val exitTrigger = app.koin.scopeRegistry.rootScope.get<ExitTrigger>()
    exitTrigger.beforeExit {
      closeWithLoggingSafe(serverSocket.get())
    }
    val buf = ByteBuffer.allocate(16 * 1024)
    while (true) {
      if (stopRequested.get()) {
        closeWithLoggingSafe(serverSocket.get())
        return
      }
      val initialSocket = serverSocket.get()
      try {
        logger.trace("Checking for incoming connections")
        val chan = initialSocket.accept()

        if (chan == null) {
          logger.trace("No incoming connections")
          delay(100.milliseconds)
          continue
        }

        // use closes the client channel after one request and reply, even when handling throws.
        chan.use { ch ->
          ch.configureBlocking(false)
          withAppendedLogPrefix("I #${incomingCount.incrementAndGet()}") {
            handleOnce(buf, ch, app)
          }
        }
      }catch (e: SocketException) {
        logger.warn(e, "Connection was most likely reset from the client side, skipping")
      } catch (e: ClosedChannelException) {
        // For example, if the self-check rebound and closed the old channel, initialSocket no
        // longer equals serverSocket.get(), so the loop just retries on the new channel.
        if (initialSocket == serverSocket.get()) {
          exitTrigger.exit("Channel is closed, stopping the instance")
        } else {
          logger.info("Original socket has closed, but we have a new one, continuing to listen")
        }
      } catch (e: Throwable) {
        logger.error(e, "Failed to handle incoming connection")
      }
    }
  }

  /**
   * Reads the whole request with readUntilEof, passing socketTimeout, then parses it; an
   * unparsable request is logged and dropped with no reply. A pid equal to this process's own
   * marks the self-check's healthcheck, which logs at TRACE instead of INFO. CLI requests are
   * passed to the application and its response text is written back. A healthcheck response
   * arriving here is only logged.
   */
  internal suspend fun handleOnce(
    buf: ByteBuffer,
    chan: SocketChannel,
    app: ToolboxApplication,
  ) {
    val logger = logger
    val fullMessage = chan.readUntilEof(buf, socketTimeout) { logger.trace(it) }
    // Clearing resets the position so the same buffer then holds the reply, which is put, flipped
    // and written once.
    buf.clear()

    val parsedMessage = try {
      IpcRequest.parseMessage(fullMessage)
    } catch (e: IpcRequestParseException) {
      logger.warn(e.message)
      return
    }

    val isSecondary = parsedMessage.pid != this.pid
    val lvl = if (isSecondary) {
      logger.info("Handling message from the secondary instance, pid: ${parsedMessage.pid}")
      Level.INFO
    } else {
      Level.TRACE
    }

    when (parsedMessage) {
      is IpcRequest.HealthcheckRequest -> {
        writeLn(lvl, "healthcheck request, pid: ${parsedMessage.pid}${if (isSecondary) "" else " (SELF)"}")
        if (isSecondary) {
          handleOnceReply(parsedMessage, buf, chan, lvl)
        } else {
          withAppendedLogPrefix("IS #${incomingSelfCheckCount.incrementAndGet()}") {
            handleOnceReply(parsedMessage, buf, chan, lvl)
          }
        }
      }
      is IpcRequest.SecondaryCliRequest -> {
        logger.info("secondary instance CLI request, pid: ${parsedMessage.pid}")
        val response =
          app.handleMessageFromSecondInstance(parsedMessage.isAgent, *parsedMessage.args.toTypedArray())
        val message = response.message
        // The reply must fit in the 16 KiB buffer. Otherwise put throws, and readLoop's generic
        // handler logs the error.
        buf.put(message.encodeToByteArray())
        logger.warn("'$message' '${message.length}")
        buf.flip()
        chan.writeOnce(buf) { writeLn(lvl, it) }
      }
      is IpcRequest.HealthcheckResponse -> {
        logger.warn("unexpected request message, bluurredMessage=${parsedMessage.blurredMessage}")
        return
      }
    }

    if (isSecondary) {
      logger.info("Handled connection from the secondary instance, pid: ${parsedMessage.pid}")
      logger.trace("blurredMessage=${parsedMessage.blurredMessage}")
    }
  }

  /**
   * The first pass runs at once, then selfCheckInterval is waited between passes. If the socket
   * file has vanished, the code tries to bind the same path again: on failure the app exits, on
   * success the new channel replaces the old. Each check's exception is passed into the next check
   * as prev.
   */
  private suspend fun runWeAreStillMainInstanceCheck(exitTrigger: ExitTrigger) {
    var prev: Exception? = null
    logger.info("Running self-check routine, will ${if (isDebuggerAttachAllowed) "not " else ""}exit on failure")
    // the interval is waited between checks, not before the first one
    var delayFirst = false
    while (true) {
      if (delayFirst) {
        delay(selfCheckInterval)
        delayFirst = false
      }
      if (stopRequested.get()) {
        logger.info("Self-check stop was requested, stopping it")
        return
      }

      if (!Files.exists(socketPath)) {
        logger.warn("$socketPath: no longer exists, trying to become main instance again")
        val reboundChannel = tryGetServerChannel(logger, socketPath)
        if (reboundChannel == null) {
          exitTrigger.exit("Failed to rebind as main instance, exiting")
        } else {
          // The swap comes before the close. A readLoop still blocked on the old channel then sees
          // a mismatch and keeps listening instead of exiting.
          val old = serverSocket.getAndSet(reboundChannel)
          closeWithLoggingSafe(old)
        }
      }

      withAppendedLogPrefix("OS #${outgoingSelfCheckCount.incrementAndGet()}") {
        prev = runWeAreStillMainInstanceCheckOnce(exitTrigger, prev)
      }

      delayFirst = true
    }
  }

  /**
   * Only INFO is logged at info level; TRACE and every other level go to trace.
   */
  private fun writeLn(lvl: Level, message: String) {
    when (lvl) {
      Level.TRACE -> logger.trace(message)
      Level.INFO -> logger.info(message)
      else -> logger.trace(message)
    }
  }

  private suspend fun handleOnceReply(
    parsedMessage: IpcRequest,
    buf: ByteBuffer,
    chan: SocketChannel,
    lvl: Level,
  ) {
    // The cast holds because only the HealthcheckRequest branch of handleOnce calls this method;
    // the response carries this process's pid.
    val response = (parsedMessage as IpcRequest.HealthcheckRequest).getResponse(pid)
    buf.put(response.message.encodeToByteArray())
    buf.flip()
    chan.writeOnce(buf) { writeLn(lvl, it) }
  }

  companion object {
    /**
     * Opens a non-blocking UNIX-family server channel, creates the parent directories and binds.
     * It returns null when the path is in use (BindException) or on any other error, closing a
     * partly opened channel first. Only IpcUdsNotSupportedException, thrown when the platform
     * cannot open a UNIX-family channel, propagates.
     */
    fun tryGetServerChannel(
      logger: BootstrapLogger,
      socketPath: Path,
    ): ServerSocketChannel? {
      var opened: ServerSocketChannel? = null
      return try {
        logger.info("$socketPath: binding")
        val ssc = try {
          ServerSocketChannel.open(StandardProtocolFamily.UNIX)
        } catch (e: UnsupportedOperationException) {
          throw IpcUdsNotSupportedException(e)
        }
        opened = ssc
        ssc.configureBlocking(false)

        socketPath.createParentDirectories()

        ssc.bind(UnixDomainSocketAddress.of(socketPath))
        logger.info("$socketPath: bound")
        if (OS.isLinux()) {
          // on Linux, restrict the socket file to owner read/write
          Files.setPosixFilePermissions(
            socketPath,
            setOf(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE)
          )
        }
        ssc
      } catch (t: Throwable) {
        runCatching { opened?.close() }
        if (t is IpcUdsNotSupportedException) {
          throw t
        }
        if (t is BindException) {
          logger.info("$socketPath: already in use (${t.message})")
        } else {
          logger.warn(t, "$socketPath: unexpected error during binding")
        }
        null
      }
    }
  }
}
