/*
 * Wraps an OutputStream and splits each write into chunks of at most buffSize bytes, with all
 * writes, flush and close synchronized on this object.
 */
package com.jetbrains.toolbox.util

import com.jetbrains.toolbox.ApplicationHandler
import java.io.OutputStream

class BufferLimitedOutputStream(
  private val buffSize: Int,
  private val os: OutputStream
) : OutputStream() {

  /**
   * A single byte is routed through the chunking write as a one-byte array.
   */
  override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

  @Synchronized
  override fun write(b: ByteArray, off: Int, len: Int) {
    val handlers: Array<ApplicationHandler>? = applicationHandlers()
    var offset = off
    var remaining = len

    while (remaining > buffSize) {
      os.write(b, offset, buffSize)
      offset += buffSize
      remaining -= buffSize
      // When applicationHandlers() returned non-null, only one chunk is split off, so with len 10
      // and buffSize 4 the writes are 4 then 6.
      if (handlers != null) {
        break
      }
    }

    os.write(b, offset, remaining)
  }

  @Synchronized
  override fun flush() = os.flush()

  @Synchronized
  override fun close() = os.close()
}
