package com.jetbrains.toolbox.process

import java.io.InputStream
import java.nio.ByteBuffer

private val LARGE_BUFFER_SIZE = 32_768
private val SMALL_BUFFER_SIZE = 16_384
val smallBufferSize
  get() = SMALL_BUFFER_SIZE

val largeBufferSize
  get() = LARGE_BUFFER_SIZE

/**
 * Reads from the stream into [buff] until the buffer is full, a read returns no data or nothing more is available, and tells whether
 * any bytes arrived.
 */
fun InputStream.readAvailable(buff: ByteBuffer): ReadResult {
  var totalNumRead = 0
  while (true) {
    val readCount = read(buff.array(), buff.arrayOffset() + buff.position(), buff.remaining())

    if (readCount > 0) {
      buff.position(buff.position() + readCount)
      totalNumRead += readCount
      Thread.yield()
      if (buff.hasRemaining() && available() > 0) {
        continue
      }
    }
    return if (totalNumRead > 0) ReadResult.NEW_DATA_ARRIVED else ReadResult.NOT_AVAILABLE
  }
}
