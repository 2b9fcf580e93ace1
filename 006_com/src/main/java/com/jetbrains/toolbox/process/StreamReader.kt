/*
 * Fills a heap `ByteBuffer` from a stream for as long as bytes arrive without blocking. The
 * buffer's position advances by each read, and the result tells whether anything at all was read.
 */
package com.jetbrains.toolbox.process

import java.io.InputStream
import java.nio.ByteBuffer

val largeBufferSize: Int = 32768

val smallBufferSize: Int = 16384

@Suppress("NOTHING_TO_INLINE")
inline fun InputStream.readAvailable(buff: ByteBuffer): ReadStatus {
    var totalRead = 0;
    while (true) {
        val saverOffset = buff.position()
        val read = read(
                buff.array(),
                buff.arrayOffset() + saverOffset,
                buff.remaining()
        )

        // A read of -1 at end of stream, or 0 when the buffer has no room, ends the loop; if
        // nothing was read before that, the result is NOT_AVAILABLE.
        if (read <= 0) {
            break
        }

        totalRead += read
        buff.position(saverOffset + read)
        Thread.yield()
        if (!buff.hasRemaining() || available() <= 0) {
            break
        }
    }
    return if (totalRead > 0) {
        ReadStatus.NEW_DATA_ARRIVED
    } else {
        ReadStatus.NOT_AVAILABLE
    }
}
