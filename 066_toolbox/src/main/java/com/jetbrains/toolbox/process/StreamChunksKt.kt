/*
 * Reads from a stream into an array-backed ByteBuffer, continuing only while data is already
 * available and the buffer has room, and reports whether any bytes arrived.
 */
package com.jetbrains.toolbox.process

import java.io.InputStream
import java.nio.ByteBuffer

fun InputStream.readAvailable(buff: ByteBuffer): ReadResult {
    var n = 0

    while (true) {
        // Writes straight into the backing array at the current position, so the buffer must be
        // array-backed.
        val size = read(buff.array(), buff.arrayOffset() + buff.position(), buff.remaining())
        if (size > 0) {
            n += size
            buff.position(buff.position() + size)
            Thread.yield()
            // Another read happens only when available() promises bytes, so the loop avoids
            // blocking on a second read.
            if (buff.hasRemaining() && available() > 0) {
                continue
            }
        }

        // A first read that returns 0 or -1 yields NOT_AVAILABLE, so reaching end of stream looks
        // the same as having no data yet.
        if (n > 0) return ReadResult.NEW_DATA_ARRIVED
        return ReadResult.NOT_AVAILABLE
    }
}

val LARGE_BUFFER_SIZE = 32_768
val SMALL_BUFFER_SIZE = 16_384
