/*
 * Buffer-size constants of 32 KiB and 16 KiB, plus a read helper that fills a ByteBuffer with
 * whatever the stream has ready.
 */
package com.jetbrains.toolbox.process

import java.io.InputStream
import java.nio.ByteBuffer

private const val BUFFER_SIZE = 32 * 1024
private const val HALF_BUFFER_SIZE = BUFFER_SIZE / 2

val halfBuffer: Int
    get() = HALF_BUFFER_SIZE

val bufferSize: Int
    get() = BUFFER_SIZE

/**
 * Writes into the buffer's backing array, so target must be array-backed. Reading continues only
 * while space remains and available() reports more bytes. An end of stream (-1), a zero-byte read
 * or a full buffer with nothing read returns NOT_AVAILABLE.
 */
fun InputStream.readAvailable(target: ByteBuffer): ReadResult {
    var readBytes = 0
    while (true) {
        val countRead = read(target.array(), target.arrayOffset() + target.position(), target.remaining())
        if (countRead > 0) {
            readBytes += countRead
            target.position(target.position() + countRead)
            Thread.yield()
            if (target.hasRemaining() && available() > 0) {
                continue
            }
        }
        return if (readBytes > 0) ReadResult.NEW_DATA_ARRIVED else ReadResult.NOT_AVAILABLE
    }
}
