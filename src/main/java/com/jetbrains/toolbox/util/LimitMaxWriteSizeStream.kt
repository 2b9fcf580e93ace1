package com.jetbrains.toolbox.util

import java.io.OutputStream

/**
 * Fragments a big sized buffer and sends it in chunks of at most buffSize bytes per write
 */
internal class LimitMaxWriteSizeStream(
  private val buffSize: Int,
  private val os: OutputStream
): OutputStream() {
  override fun write(b: Int) {
    val buffer = ByteArray(1)
    buffer[0] = b.toByte()
    write(buffer, 0, 1)
  }

  @Synchronized
  override fun write(b: ByteArray, off: Int, len: Int) {
    var offset = off
    var length = len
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
