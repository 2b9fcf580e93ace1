/*
 * Fills an array-backed ByteBuffer from an InputStream in a loop and reports whether any bytes
 * arrived.
 */
package com.jetbrains.toolbox.process

import java.io.InputStream
import java.nio.ByteBuffer

val smallBufferSize : Int = 16384

val bufferSize : Int = 32768

fun readAvailable(stream : InputStream, byteBuffer: ByteBuffer): ReadResult {
    var totalBytes = 0
    do {
        val read = stream.read(byteBuffer.array(), byteBuffer.arrayOffset() + byteBuffer.position(), byteBuffer.remaining())
        if (read > 0) {
            totalBytes += read
            byteBuffer.position(byteBuffer.position() + read)
            Thread.yield()
        }
    } while (read > 0 && byteBuffer.hasRemaining() && stream.available() > 0)

    return if (totalBytes > 0) ReadResult.NEW_DATA_ARRIVED else ReadResult.NOT_AVAILABLE
}
