package com.jetbrains.toolbox.process

import java.io.InputStream
import java.nio.ByteBuffer

private val SMALL_BUFFER_SIZE: Int = 16 * 1024
private val LARGE_BUFFER_SIZE: Int = 32 * 1024

/**
 * Size of the small stream buffer.
 */
internal val smallBufferSize: Int
  get() = SMALL_BUFFER_SIZE

/**
 * Size of the large stream buffer.
 */
internal val largeBufferSize: Int
  get() = LARGE_BUFFER_SIZE

/**
 * Try to read as much as we can to the byte buffer.
 */
internal fun InputStream.readInto(buff: ByteBuffer): ReadStatus {
  var totalRead = 0

  do {
    val readNow = read(
      buff.array(),
      buff.position() + buff.arrayOffset(),
      buff.remaining()
    )

    if (readNow > 0) {
      totalRead += readNow
      buff.position(buff.position() + readNow)

      Thread.yield()
    } else {
      break
    }
  } while (buff.hasRemaining() && available() > 0)

  return if (totalRead > 0) ReadStatus.NEW_DATA_ARRIVED else ReadStatus.NOT_AVAILABLE
}
