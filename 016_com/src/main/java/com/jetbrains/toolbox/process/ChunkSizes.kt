/*
 * Drains whatever an InputStream has ready into an array-backed ByteBuffer, advancing its
 * position, and reports whether any bytes arrived; also exposes fixed buffer and chunk sizes.
 */
@file:JvmName("ChunkSizes")

package com.jetbrains.toolbox.process

import java.io.InputStream
import java.nio.ByteBuffer

private const val CHUNK_SIZE = 16 * 1024
private const val BUFFER_SIZE = 32 * 1024

fun read(stream: InputStream, buffer: ByteBuffer): ReadResult {
    var result = 0

    while (true) {
        val read = stream.read(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining())
        if (read > 0) {
            result += read
            buffer.position(buffer.position() + read)
            Thread.yield()
            // Loops only while space remains and more bytes are reported available, so a read
            // returning 0 or -1 ends the loop.
            if (buffer.hasRemaining() && stream.available() > 0) {
                continue
            }
        }
        break
    }

    return if (result > 0) {
        ReadResult.NEW_DATA_ARRIVED
    } else {
        ReadResult.NOT_AVAILABLE
    }
}

fun bufferSize(): Int {
    return BUFFER_SIZE
}

fun chunkSize(): Int {
    return CHUNK_SIZE
}
