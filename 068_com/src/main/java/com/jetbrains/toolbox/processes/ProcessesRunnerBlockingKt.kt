@file:JvmName("ProcessesRunnerBlockingKt")

package com.jetbrains.toolbox.processes

import java.io.InputStream
import java.nio.ByteBuffer

internal const val CHAR_BUFFER_SIZE = 16 * 1024

internal const val BYTES_BUFFER_SIZE = 32 * 1024

/**
 * This method copies available data to [buff] buffer.
 * To avoid UI lags it has internally a yield point:
 * the loop reads while data are available in inputStream
 * and there is remaining space in buffer.
 *
 * @return [ReadResult.NEW_DATA_ARRIVED] if new data arrived or [ReadResult.NOT_AVAILABLE] if nothing was read.
 * */
fun InputStream.readAvailableByteBuffer(buff: ByteBuffer): ReadResult {
    var totalRead = 0
    // always try to copy read bytes to the end of [buff]
    while (true) {
        val readFromStream =
            read(buff.array(), buff.arrayOffset() + buff.position(), buff.remaining())
        if (readFromStream <= 0) break
        totalRead += readFromStream
        buff.position(buff.position() + readFromStream)
        Thread.yield()
        if (!buff.hasRemaining() || available() <= 0) break
    }
    return if (totalRead > 0) ReadResult.NEW_DATA_ARRIVED else ReadResult.NOT_AVAILABLE
}

/**
 * This method copies all left data to [buff] buffer.
 * To avoid UI lags it has internally a yield point:
 * the loop reads while data arrive from inputStream
 * and there is remaining space in buffer.
 *
 * @return [ReadResult.NEW_DATA_ARRIVED] if new data arrived or [ReadResult.NOT_AVAILABLE] if nothing was read.
 * */
fun InputStream.readToEnd(buff: ByteBuffer): ReadResult {
    var totalRead = 0
    // always try to copy read bytes to the end of [buff]
    while (true) {
        val readFromStream =
            read(buff.array(), buff.arrayOffset() + buff.position(), buff.remaining())
        if (readFromStream <= 0) break
        totalRead += readFromStream
        buff.position(buff.position() + readFromStream)
        Thread.yield()
        if (!buff.hasRemaining()) break
    }
    return if (totalRead > 0) ReadResult.NEW_DATA_ARRIVED else ReadResult.NOT_AVAILABLE
}
