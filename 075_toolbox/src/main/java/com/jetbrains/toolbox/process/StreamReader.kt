/*
 * Fills a heap ByteBuffer from an InputStream with what can be read without waiting past the first
 * read. The 16 KiB half size and 32 KiB full size are exposed through getters.
 */
package com.jetbrains.toolbox.process

import java.io.InputStream
import java.nio.ByteBuffer

fun getHalfBufferSize(): Int {
  return HALF_BUFFER_SIZE
}

fun getBufferSize(): Int {
  return BUFFER_SIZE
}

/**
 * Needs an array-backed buffer. Reads go into the array at the current position, and the loop
 * keeps reading while the last read got bytes, space remains and available() is above zero. A full
 * buffer or end of stream on the first read gives NOT_AVAILABLE.
 */
fun readAvailable(stream: InputStream, buffer: ByteBuffer): StreamReadStatus {
  var bytesRead = 0
  do {
    val current = stream.read(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining())
    if (current > 0) {
      bytesRead += current
      buffer.position(buffer.position() + current)
      Thread.yield()
    }
  } while (current > 0 && buffer.hasRemaining() && stream.available() > 0)

  return if (bytesRead > 0) {
    StreamReadStatus.NEW_DATA_ARRIVED
  }
  else {
    StreamReadStatus.NOT_AVAILABLE
  }
}

private const val HALF_BUFFER_SIZE = 16 * 1024
private const val BUFFER_SIZE = 2 * HALF_BUFFER_SIZE
