/*
 * Copies a running process's output, from the stream chosen by `streamSource`, into a
 * `LineDecoder` that wraps `consumer`. While the process is alive and the thread is not
 * interrupted, it polls for available bytes, waiting up to 100 ms when none arrive. It then drains
 * what the stream still holds and calls `decoder.finish`. The shared `ProcessRunner.sessionTag`
 * decides whether polling continues or drops to the drain after one pass.
 */
package com.jetbrains.toolbox.process

import com.jetbrains.toolbox.ItemId
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit

private class ProcessOutputPump(private val charset: Charset, private val consumer: (String) -> Unit, private val streamSource: (Process) -> InputStream, private val process: Process) : Function0<Unit> {
  override fun invoke() {
    pumpOutput()
  }

  internal fun pumpOutput() {
    val tag = ProcessRunner.sessionTag
    val decoder = LineDecoder(charset, CharBuffer.allocate(StreamReader.halfBufferSize), consumer)
    val byteContainer = ByteBuffer.allocate(StreamReader.bufferSize)
    // `use` closes the stream on every exit, including exceptions.
    streamSource(process).use { stream ->
      var idle = 0
      try {
        pump@ while (true) {
          if (process.isAlive && !Thread.currentThread().isInterrupted) {
            when (StreamReader.readAvailable(stream, byteContainer)) {
              ReadResult.NOT_AVAILABLE -> {
                idle++
                process.waitFor(100L, TimeUnit.MILLISECONDS)
                // With no session tag, the decoder is fed even when nothing new arrived.
                if (tag == null) {
                  idle = 0
                  decoder.decodeInto(byteContainer)
                }
              }
              ReadResult.NEW_DATA_ARRIVED -> {
                idle = 0
                decoder.decodeInto(byteContainer)
              }
            }
            // `idle` counts consecutive empty polls; the sixth in a row, after up to about 600 ms
            // of waiting, triggers `flushLines` and resets the count.
            if (idle > 5) {
              idle = 0
              decoder.flushLines()
            }
            // With a tag, polling repeats; without one, control falls into the drain.
            if (tag != null) continue
          }
          // The process has stopped: read whatever is still buffered in the stream.
          while (true) {
            var total = 0
            while (true) {
              // Reads straight into the backing array at the buffer's position, stopping at end of
              // stream or when the buffer fills.
              val read = stream.read(byteContainer.array(), byteContainer.arrayOffset() + byteContainer.position(), byteContainer.remaining())
              if (read <= 0) break
              total += read
              byteContainer.position(byteContainer.position() + read)
              Thread.yield()
              if (!byteContainer.hasRemaining()) break
            }
            val result = if (total > 0) ReadResult.NEW_DATA_ARRIVED else ReadResult.NOT_AVAILABLE
            // A pass that reads nothing ends the whole pump.
            if (result == ReadResult.NOT_AVAILABLE) break@pump
            decoder.decodeInto(byteContainer)
            if (tag == null) break@pump
          }
        }
      } finally {
        // `finish` runs in `finally`, so bytes already buffered reach the decoder even if reading
        // throws.
        decoder.finish(byteContainer)
      }
    }
    // Gives the shared tag a non-null value once `ItemId.cachedIds` is set.
    if (ItemId.cachedIds != null) {
      ProcessRunner.sessionTag = ""
    }
  }
}
