/*
 * Reads whatever an InputStream has ready into the backing array of a ByteBuffer without waiting
 * for more, and exposes two fixed buffer sizes for callers.
 */
@file:JvmName("StreamReader")

package com.jetbrains.toolbox.process

import java.io.InputStream
import java.nio.ByteBuffer

fun getSmallBufferSize() = SMALL_BUFFER_SIZE

fun getLargeBufferSize() = LARGE_BUFFER_SIZE

private const val LARGE_BUFFER_SIZE: Int = 32768
private const val SMALL_BUFFER_SIZE: Int = 16384

/**
 * Each read appends at the buffer's position, which is then moved forward. Reading stops at end of
 * stream, a full buffer, or when available() reports nothing, and the result says whether any byte
 * arrived.
 */
fun readAvailable(stream: InputStream, buffer: ByteBuffer): ReadResult {
    var totalBytesRead = 0

    while (true) {
        val bytesRead = stream.read(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining())
        if (bytesRead <= 0) {
            break
        }

        totalBytesRead += bytesRead
        buffer.position(buffer.position() + bytesRead)

        Thread.yield()

        if(!buffer.hasRemaining() || stream.available() <= 0)
            break
    }
    return if (totalBytesRead > 0) ReadResult.NEW_DATA_ARRIVED else ReadResult.NOT_AVAILABLE
}
