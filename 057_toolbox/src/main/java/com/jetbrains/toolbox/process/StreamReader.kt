package com.jetbrains.toolbox.process

import java.io.InputStream
import java.nio.ByteBuffer

private const val BUFFER_SIZE_SMALL = 16 * 1024
private const val BUFFER_SIZE_LARGE = 32 * 1024


/**
 * Fills the [buff] with as much as available from this [InputStream], stopping as soon as
 * [InputStream.read] returns no data, nothing more is available or the buffer is full.
 *
 * @return [ReadStatus.NEW_DATA_ARRIVED] if any information was read, otherwise [ReadStatus.NOT_AVAILABLE]
 */
fun InputStream.readAvailable(buff: ByteBuffer): ReadStatus {
    var totalRead = 0
    do {
        val read = read(buff.array(), buff.arrayOffset() + buff.position(), buff.remaining())
        if (read > 0) {
            totalRead += read
            buff.position(buff.position() + read)
            Thread.yield() // give some time for the other threads to sate their hunger
        }
    } while (read > 0 && buff.hasRemaining() && available() > 0)

    return if (totalRead > 0) {
        ReadStatus.NEW_DATA_ARRIVED
    } else {
        ReadStatus.NOT_AVAILABLE
    }
}

/**
 * Helps to specify a buffer to hold the small amount if data present in [InputStream]
 */
fun getSmallBufferSize(): Int {
    return BUFFER_SIZE_SMALL
}

/**
 * Helps to specify a buffer to hold the large amount if data present in [InputStream]
 */
fun getLargeBufferSize(): Int {
    return BUFFER_SIZE_LARGE
}
