/*
 * Function adapter that pushes a MessageBuffer into the channel, blocking the calling thread until
 * send completes.
 */
package com.jetbrains.toolbox.interop.nativebridge

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking

internal class MessageSender(private val sink: Channel<MessageBuffer>) : (MessageBuffer) -> Unit {
    override fun invoke(p1: MessageBuffer) = send(p1)

    fun send(buffer: MessageBuffer) = runBlocking { sink.send(buffer) }
}
