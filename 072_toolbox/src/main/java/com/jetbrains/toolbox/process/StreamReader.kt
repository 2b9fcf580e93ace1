/*
 * Reads whatever an InputStream can give into an array-backed ByteBuffer and reports whether any
 * bytes arrived.
 */
@file:JvmName("StreamReader")

package com.jetbrains.toolbox.process

import java.io.InputStream
import java.nio.ByteBuffer

public val LARGE_BUFFER_SIZE = 1024 * 32 // 32 KB
public val SMALL_BUFFER_SIZE = 1024 * 16 // 16 KB

/**
 * Starts at the buffer's position and advances it. It stops on a read of 0 or -1, a full buffer,
 * or available() of 0. Example: remaining 10, first read 6, available 8: the second read takes 4
 * and NEW_DATA_ARRIVED is returned.
 */
public fun readAvailable(stream: InputStream, buffer: ByteBuffer): ReadStatus {
    var totalDataRead = 0
    do {
        val amount = stream.read(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining())
        val keepIteration = amount > 0 // data was read
        if (keepIteration) {
            totalDataRead += amount

            buffer.position(buffer.position() + amount)
            Thread.yield()
        }
    } while (keepIteration && buffer.hasRemaining() && stream.available() > 0)

    return if (totalDataRead > 0) {
        ReadStatus.NEW_DATA_ARRIVED
    } else {
        ReadStatus.NOT_AVAILABLE
    }
}
