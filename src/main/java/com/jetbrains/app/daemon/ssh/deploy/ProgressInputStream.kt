package com.jetbrains.app.daemon.ssh.deploy

import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.tag
import com.jetbrains.app.logger.warn
import java.io.FilterInputStream
import java.io.InputStream

/**
 * An input stream that wraps another InputStream and notifies a listener after reading [notifyEachNBytes] bytes
 *
 * This stream does not handle mark/reset
 */
internal class ProgressInputStream(
  inputStream: InputStream,
  notifyEachNBytes: Long,
  logger: Logger? = null,
  private val listener: Listener,
) : FilterInputStream(inputStream) {

  init {
    // this is to avoid dividing by zero on a zero notifyEachNBytes
    if (notifyEachNBytes == 0L) {
      logger?.tag("ProgressInputStream")?.warn("notifyEachNBytes is 0, defaulting to 1")
    }
  }

  private val notifyEachNBytesFixed: Long = if (notifyEachNBytes == 0L) {
    1L
  } else {
    notifyEachNBytes
  }

  private var total = 0L
  private var notifiedAt = 0L

  override fun read(): Int {
    val read = super.read()
    if (read != -1) {
      increaseAndNotify(1)
    }
    return read
  }

  override fun read(b: ByteArray, off: Int, len: Int): Int {
    val read = super.read(b, off, len)
    if (read != -1) {
      increaseAndNotify(read.toLong())
    }
    return read
  }

  override fun skip(n: Long): Long {
    val skipped = super.skip(n)
    // Skipped bytes count as progress too, so the total follows the stream position rather than
    // the bytes actually returned.
    increaseAndNotify(skipped)
    return skipped
  }

  private fun increaseAndNotify(read: Long) {
    total += read
    // Bucket index of the running total. One call fires per bucket change, so one big read
    // crossing several multiples still notifies once. With a step of 100, reads of 60 and 60 give
    // totals 60 (bucket 0, silent) and 120 (bucket 1, one call with 120).
    val x = total / notifyEachNBytesFixed
    if (x != notifiedAt) {
      notifiedAt = x
      listener.onProgress(total)
    }
  }

  fun interface Listener {
    /**
     * Called when the stream has read at least [notifyEachNBytesFixed] bytes
     *
     * @param progress the total number of bytes read so far
     */
    fun onProgress(progress: Long)
  }
}
