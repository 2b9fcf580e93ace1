package com.jetbrains.toolbox.rpc

import com.jetbrains.toolbox.platform.backgroundTaskScheduler.BackgroundTaskScheduler
import com.jetbrains.toolbox.settings.SelfSettings
import java.io.BufferedReader
import kotlin.concurrent.thread
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlin.time.Clock
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant
import kotlin.time.TimeSource
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.rpc.krpc.KrpcTransport
import kotlinx.rpc.krpc.KrpcTransportMessage
import org.tinylog.kotlin.Logger

/**
 * Carries RPC messages over the streams of a [RemoteToolboxProcess]: each message is written as
 * lines of at most [CHUNK_SIZE] characters, "RPC " before each part and "RPC _END " before the
 * last. A reader and a writer thread move the lines; when either stream ends or fails, the
 * connection scope is cancelled. With additional latency set in the internal settings, messages
 * are held back by it in both directions.
 */
class RemoteToolboxStreamTransportImpl(
  val remoteToolboxProcess: RemoteToolboxProcess,
  connectionScope: CoroutineScope,
  selfSettings: StateFlow<SelfSettings>,
  private val backgroundTaskScheduler: BackgroundTaskScheduler,
  private val clock: Clock,
  private val onReceive: suspend (KrpcTransportMessage) -> Unit = {
    when (it) {
      is KrpcTransportMessage.StringMessage -> {
        Logger.trace { "[IN][STR] ${it.value}" }
      }

      is KrpcTransportMessage.BinaryMessage -> {
        // Each byte becomes two lowercase hex digits, e.g. -1 gives "ff". The string
        // is built only when trace logging is enabled.
        Logger.trace { "[IN][BIN] ${it.value.joinToString("") { byte -> "%02x".format(byte) }}" }
      }
    }

    Unit
  },
) {
  val address: String get() = remoteToolboxProcess.address
  val reader: BufferedReader get() = remoteToolboxProcess.reader

  private val scope = connectionScope
  val transportContext: CoroutineContext = connectionScope.coroutineContext

  internal val _write = DelayingChannel<String>("$address write", TimeSource.Monotonic, selfSettings, scope)
  internal val _incoming = DelayingChannel<KrpcTransportMessage>("$address read", TimeSource.Monotonic, selfSettings, scope)

  private val _statistics = MutableStateFlow(TransportStatistics())
  val statistics: StateFlow<TransportStatistics> = _statistics

  init {
    startLoop("RPC reader $address") { cont -> ReadLoop(this, "RPC reader $address", cont) }
    startLoop("RPC writer $address") { cont -> WriteLoop(Ref.ObjectRef(), "RPC writer $address", this, cont) }
  }

  /**
   * Runs [loop] on its own thread; its failure ends the connection.
   */
  private fun startLoop(name: String, loop: (CancellableContinuation<Result<Unit>>) -> () -> Unit) {
    scope.launch {
      val result = suspendCancellableCoroutine { cont ->
        val worker = thread(name = name, isDaemon = true, block = loop(cont))
        cont.invokeOnCancellation { worker.interrupt() }
      }
      result.onFailure { scope.cancel("$name stopped", it) }
    }
  }

  internal suspend fun deliverIncoming(message: KrpcTransportMessage.StringMessage) {
    _statistics.update { it.copy(bytesReceived = it.bytesReceived + message.value.length) }
    _incoming.send(message)
  }

  /**
   * Writes the next outgoing message, waiting for one if there is none.
   */
  internal suspend fun pumpOutgoing() {
    val message = _write.receive()
    val writer = remoteToolboxProcess.writer
    val parts = message.chunked(CHUNK_SIZE).ifEmpty { listOf("") }
    parts.forEachIndexed { index, part ->
      writer.write(if (index == parts.lastIndex) "RPC _END $part\n" else "RPC $part\n")
    }
    writer.flush()
    _statistics.update { it.copy(bytesSent = it.bytesSent + message.length) }
  }

  /**
   * The transport the RPC endpoint uses. With [logMetrics], the statistics and the last message
   * that was processed are logged every few minutes.
   */
  fun getTransport(logMetrics: Boolean): KrpcTransport {
    val lastProcessedMessage = Ref.ObjectRef<String>()
    val lastProcessedMessageTime = Ref.ObjectRef<Instant>()
    if (logMetrics) {
      backgroundTaskScheduler.scheduleRepeatingTask(
        scope = scope,
        schedule = BackgroundTaskScheduler.TaskSchedule.Strict(METRICS_PERIOD),
        body = {
          Logger.info {
            "RPC transport $address: ${statistics.value}; last message processed at ${lastProcessedMessageTime.element}: " +
            (lastProcessedMessage.element?.let(KrpcMessageSanitizer::sanitize) ?: "none")
          }
        },
      )
    }
    return KrpcStreamTransport(this, onReceive, lastProcessedMessage, lastProcessedMessageTime, clock)
  }

  companion object {
    const val CHUNK_SIZE = 8192
    private val METRICS_PERIOD = 5.minutes
  }
}
