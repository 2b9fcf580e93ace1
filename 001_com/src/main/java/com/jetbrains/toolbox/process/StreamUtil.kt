/*
 * Reads what an input stream can supply right now into a ByteBuffer's backing array and reports
 * whether any bytes arrived. Fixed buffer sizes are exposed through getters.
 */
package com.jetbrains.toolbox.process

import java.io.InputStream
import java.nio.ByteBuffer

private val BUFFER_SIZE = 32768
private val HALF_BUFFER_SIZE = BUFFER_SIZE / 2

fun InputStream.readAvailable(buff: ByteBuffer): DataAvailability {
    val stream = this
    var sum = 0
    while (true) {
        // The buffer must be array-backed. Bytes land at its position, which then advances, and
        // the loop stops on end of stream, a full buffer or no available data.
        val res = stream.read(buff.array(), buff.arrayOffset() + buff.position(), buff.remaining())
        if (res <= 0) {
            break
        }
        sum += res
        buff.position(buff.position() + res)
        Thread.yield();
        if (!buff.hasRemaining() || stream.available() <= 0) {
            break;
        }
    }
    if (sum > 0) {
        return DataAvailability.NEW_DATA_ARRIVED;
    }
    return DataAvailability.NOT_AVAILABLE;
}

fun getHalfBufferSize() = HALF_BUFFER_SIZE

fun getBufferSize() = BUFFER_SIZE
