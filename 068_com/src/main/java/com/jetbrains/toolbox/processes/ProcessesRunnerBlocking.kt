/*
 * Helpers that read from an InputStream straight into a heap ByteBuffer's backing array, advancing
 * its position, and report through ReadResult whether any bytes arrived. The two helpers differ
 * only in when they stop reading.
 */
package com.jetbrains.toolbox.processes

import java.io.InputStream
import java.nio.ByteBuffer

internal const val CHAR_BUFFER_SIZE: Int = 16 * 1024

internal const val BYTES_BUFFER_SIZE: Int = 2 * CHAR_BUFFER_SIZE


internal fun InputStream.readAvailableByteBuffer(buff: ByteBuffer): ReadResult {
    var totalRead = 0
    do {
        // Stops after a read returns 0 or -1, when the buffer fills, or when available() reports
        // nothing more, so only the first read waits for data.
        val read = read(buff.array(), buff.arrayOffset() + buff.position(), buff.remaining())
        if (read > 0) {
            totalRead += read
            buff.position(buff.position() + read)
            Thread.yield()
        }
    } while (read > 0 && buff.hasRemaining() && available() > 0)

    // A buffer with no room left reads 0 bytes and yields NOT_AVAILABLE, the same as end of
    // stream.
    return if (totalRead > 0) ReadResult.NEW_DATA_ARRIVED else ReadResult.NOT_AVAILABLE
}



internal fun InputStream.readToEnd(buff: ByteBuffer): ReadResult {
    var totalRead = 0
    do {
        // Keeps reading, blocking as needed, until end of stream or the buffer is full.
        val read = read(buff.array(), buff.arrayOffset() + buff.position(), buff.remaining())
        if (read > 0) {
            totalRead += read
            buff.position(buff.position() + read)
            Thread.yield()
        }
    } while (read > 0 && buff.hasRemaining())

    return if (totalRead > 0) ReadResult.NEW_DATA_ARRIVED else ReadResult.NOT_AVAILABLE
}
