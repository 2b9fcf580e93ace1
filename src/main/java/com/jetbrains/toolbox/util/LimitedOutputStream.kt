/*
 * Wraps an OutputStream so each write reaches it in chunks of at most buffSize bytes, while flush
 * and close pass straight through.
 */
package com.jetbrains.toolbox.util

import java.io.OutputStream

class LimitedOutputStream(
  private val buffSize: Int,
  private val os: OutputStream,
) : OutputStream() {
  override fun write(b: Int) {
    val buff = ByteArray(1)
    buff[0] = b.toByte()

    write(buff, 0, 1)
  }

  // Forwards the data in pieces of at most buffSize bytes.
  @Synchronized
  override fun write(b: ByteArray, off: Int, len: Int) {
    var offset = off
    var length = len

    // With len 10 and buffSize 4, this writes 4 and 4, then leaves 2 for the final write.
    while (length > buffSize) {
      os.write(b, offset, buffSize)
      offset += buffSize
      length -= buffSize
    }

    os.write(b, offset, length)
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
