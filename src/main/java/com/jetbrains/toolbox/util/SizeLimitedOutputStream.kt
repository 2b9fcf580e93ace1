/*
 * Passes writes through to os in chunks of at most buffSize bytes; the array write, flush and
 * close are synchronized on this wrapper.
 */
package com.jetbrains.toolbox.util

import java.io.OutputStream

class SizeLimitedOutputStream(
  private val buffSize: Int,
  private val os: OutputStream,
) : OutputStream() {
  override fun write(b: Int) {
    write(byteArrayOf(b.toByte()), 0, 1)
  }

  @Synchronized
  override fun write(b: ByteArray, off: Int, len: Int) {
    var offset = off
    var rest = len
    // With buffSize 4 and len 10, this loop writes 4 and 4 bytes, and the last 2 go out below.
    while (rest > buffSize) {
      os.write(b, offset, buffSize)
      offset += buffSize
      rest -= buffSize
    }
    os.write(b, offset, rest)
  }

  @Synchronized
  override fun flush() {
    os.flush()
  }

  @Synchronized
  override fun close() {
    os.close()
  }
}
