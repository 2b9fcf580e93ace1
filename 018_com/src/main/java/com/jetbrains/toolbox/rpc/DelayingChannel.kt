package com.jetbrains.toolbox.rpc

import com.jetbrains.toolbox.settings.SelfSettings
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ChannelResult
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.SelectClause1
import kotlin.time.Duration
import kotlin.time.TimeMark
import kotlin.time.TimeSource

/**
 * Relays values through an unbounded queue, holding each one back by the internal
 * additionalNetworkLatency setting when internal settings are enabled.
 */
class DelayingChannel<T>(
    id: String,
    private val clock: TimeSource,
    private val settingsFlow: StateFlow<SelfSettings>,
    private val scope: CoroutineScope,
) {
    private data class TimedMessage<T>(val deliverAt: TimeMark, val data: T)

    private val intermediateChannel = Channel<TimedMessage<T>>(Channel.UNLIMITED)
    private val outputChannel = Channel<T>(Channel.UNLIMITED)

    private fun getDelay(): Duration {
        val internalSettings = settingsFlow.value.internal
        return if (internalSettings.enabled) internalSettings.additionalNetworkLatency else Duration.ZERO
    }

    init {
        // delayed messages are forwarded to the output channel once their delivery time comes
        consumeDelayChannel(id + " input", intermediateChannel) { outputChannel.send(it) }
    }

    val onReceiveCatching: SelectClause1<ChannelResult<T>> = outputChannel.onReceiveCatching

    suspend fun send(elem: T) {
        val delay = getDelay()
        // A zero or negative delay skips the queue, so after a setting change a message can
        // overtake earlier ones still waiting there.
        if (delay <= Duration.ZERO) {
            outputChannel.send(elem)
            return
        }

        // The delay is read once per send, so a changed setting only affects later messages.
        val msg = TimedMessage(clock.markNow() + delay, elem)
        intermediateChannel.send(msg)
    }

    suspend fun receive(): T {
        return outputChannel.receive()
    }

    fun tryReceive(): T? {
        return outputChannel.tryReceive().getOrNull()
    }


    /**
     * Create a coroutine that consumes [TimedMessage]s from the input [channel] and sends them onto the [sink]
     * only after the [TimedMessage.deliverAt] time comes.
     *
     * Any exception or closure of [channel] will cause the coroutine to stop consuming.
     *
     * @param id The identification string to set as coroutine name.
     * @param channel The input channel.
     * @param onDone Called when the consumer stops.
     * @param sink The data consuming suspendable function.
     */
    private fun <T> consumeDelayChannel(
        id: String,
        channel: ReceiveChannel<TimedMessage<T>>,
        onDone: suspend () -> Unit = { },
        sink: suspend (T) -> Unit
    ) {
        scope.launch(CoroutineName(id + " delaying channel consumer")) {
            try {
                // Messages are handled strictly in order, so one with a short delay still waits
                // for a longer-delayed message ahead of it.
                for (msg in channel) {
                    // A future mark has a negative elapsed time; a mark at now+200ms checked 50ms
                    // later gives -150ms, so 150ms remain.
                    val remaining = -msg.deliverAt.elapsedNow()
                    if (remaining > Duration.ZERO) {
                        delay(remaining)
                    }
                    sink(msg.data)
                }
            } finally {
                onDone()
            }
        }
    }
}
