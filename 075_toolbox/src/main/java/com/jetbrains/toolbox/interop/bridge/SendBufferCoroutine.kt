/*
 * Suspends until the receiver's channel accepts the buffer.
 */
package com.jetbrains.toolbox.interop.bridge

internal suspend fun BufferSender.sendBufferCoroutine(
    buffer: MessageBuffer
) {
    channel.send(buffer)
}
