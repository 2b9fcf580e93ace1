/*
 * Wraps an input stream, counts every byte read or skipped, and calls the listener with the
 * running total each time that total enters a new block of `notifyEachNBytes` bytes.
 */
package com.jetbrains.toolbox.gateway.deploy

import java.io.FilterInputStream
import java.io.InputStream
import org.tinylog.kotlin.Logger

class ProgressInputStream(
  inputStream: InputStream,
  notifyEachNBytes: Long,
  private val listener: Listener
) : FilterInputStream(inputStream) {

  /**
   * A zero interval would make the division in `increaseAndNotify` throw, so it is raised to 1,
   * which notifies on every byte.
   */
  val notifyEachNBytesFixed = if (notifyEachNBytes == 0L) {
    Logger.warn("notifyEachNBytes is 0, defaulting to 1")
    1L
  } else {
    notifyEachNBytes
  }

  var total = 0L

  var notifiedAt = 0L

  override fun read(): Int {
    val read = super.read()
    if (read != -1) increaseAndNotify(1)
    return read
  }

  override fun read(b: ByteArray, off: Int, len: Int): Int {
    val read = super.read(b, off, len)
    if (read != -1) increaseAndNotify(read.toLong())
    return read
  }

  override fun skip(n: Long): Long {
    val skip = super.skip(n)
    increaseAndNotify(skip)
    return skip
  }

  private fun increaseAndNotify(read: Long) {
    total += read

    // With an interval of 100, totals of 150, 180 and 250 give blocks 1, 1 and 2, so the listener
    // fires at 150 and 250 but not at 180.
    val intervalIndex = total / notifyEachNBytesFixed
    if (intervalIndex != notifiedAt) {
      notifiedAt = intervalIndex
      listener.onProgress(total)
    }
  }

  interface Listener {
    fun onProgress(bytes: Long)
  }
}
