/*
 * Adapts the outer stream transport to the kRPC transport interface. Outgoing string messages are
 * handed to the outer write channel, and incoming ones are taken from the outer incoming channel.
 * Each received message goes to the onReceive callback first. Its text and the current clock time
 * are then stored in shared references that the creator also holds, and the message is returned to
 * kRPC.
 */
package com.jetbrains.toolbox.rpc

import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref
import kotlin.time.Clock
import kotlin.time.Instant

import kotlinx.rpc.krpc.KrpcTransport
import kotlinx.rpc.krpc.KrpcTransportMessage

import org.tinylog.kotlin.Logger

class KrpcStreamTransport(
    private val outer: RemoteToolboxStreamTransportImpl,
    private val onReceive: suspend (KrpcTransportMessage) -> Unit,
    private val lastProcessedMessage: Ref.ObjectRef<String>,
    private val lastProcessedMessageTime: Ref.ObjectRef<Instant>,
    private val clock: Clock,
) : KrpcTransport {
    override val coroutineContext: CoroutineContext = outer.transportContext

    override suspend fun send(message: KrpcTransportMessage) {
        // Any other message kind fails with IllegalStateException before anything reaches the
        // write channel.
        if (message !is KrpcTransportMessage.StringMessage) {
            error("Only string messages are supported")
        }
        outer._write.send(message.value)
    }

    override suspend fun receive(): KrpcTransportMessage {
        val message = outer._incoming.receive()
        onReceive(message)
        val value = (message as KrpcTransportMessage.StringMessage).value
        lastProcessedMessage.element = value
        lastProcessedMessageTime.element = clock.now()
        Logger.trace { "Processing RPC message: ${KrpcMessageSanitizer.sanitize(value)}" }

        return message
    }
}
