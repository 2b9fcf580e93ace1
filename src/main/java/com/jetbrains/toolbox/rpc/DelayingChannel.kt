/*
 * Passes messages to receivers through an unbounded output channel, holding each one back by an
 * extra latency read from the current settings at send time. With zero latency, send writes
 * straight to the output. Otherwise it stamps a delivery time and queues the message on an
 * intermediate channel. A consumer coroutine, launched at construction in the given scope, waits
 * until that time and then forwards the message. Delayed messages keep their send order, but a
 * message sent with zero latency can reach receivers ahead of earlier delayed ones.
 */
package com.jetbrains.toolbox.rpc

import com.jetbrains.toolbox.settings.SelfSettings
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlin.time.Duration
import kotlin.time.TimeMark
import kotlin.time.TimeSource

/**
 * A small support class allowing sending a message with a delay if additional latency is enabled
 * but awaiting being received immediately if not.
 */
class DelayingChannel<T>(id: String,
                         private val clock: TimeSource,
                         private val settingsFlow: StateFlow<SelfSettings>,
                         private val scope: CoroutineScope) {
  /**
   * Both channels are unbounded, so sending never suspends for lack of capacity.
   */
  private val intermediateChannel = Channel<TimedMessage<T>>(Channel.UNLIMITED)

  private val outputChannel = Channel<T>(Channel.UNLIMITED)

  init {
    consumeDelayChannel(id + " input", intermediateChannel) { outputChannel.send(it) }
  }

  /**
   * Latency applies only when the internal settings are enabled. For example, enabled with 200 ms
   * gives 200 ms, and disabled gives zero.
   */
  private fun getDelay(): Duration {
    val settings = settingsFlow.value.internal
    return if (settings.enabled)
      settings.additionalNetworkLatency
    else
      Duration.ZERO
  }

  suspend fun send(elem: T) {
    val d = getDelay()
    if (d <= Duration.ZERO) {
      outputChannel.send(elem)
    } else {
      intermediateChannel.send(TimedMessage(clock.markNow() + d, elem))
    }
  }

  suspend fun receive() = outputChannel.receive()

  /**
   * Returns null instead of suspending when no message is waiting.
   */
  fun tryReceive() = outputChannel.tryReceive().getOrNull()

  private fun <T> consumeDelayChannel(id: String,
                                      channel: ReceiveChannel<TimedMessage<T>>,
                                      onDone: suspend () -> Unit = {},
                                      sink: suspend (T) -> Unit) {
    scope.launch(CoroutineName("$id delaying channel consumer")) {
      try {
        for (message in channel) {
          // wait until the message's delivery time has come
          val remaining = -message.deliverAt.elapsedNow()
          if (remaining > Duration.ZERO) {
            delay(remaining)
          }
          sink(message.data)
        }
      }
      finally {
        // Runs whether the loop ends because the channel closed or because the coroutine was
        // cancelled. The default callback does nothing.
        onDone()
      }
    }
  }

  private data class TimedMessage<T>(val deliverAt: TimeMark, val data: T)
}
