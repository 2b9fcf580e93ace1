/*
 * Pumps one stream of a running process, chosen by streamOf, through a LineDecoder into a string
 * consumer. It stops when the process is no longer alive or the thread is interrupted. While the
 * process lives, it polls for available bytes and waits on the process up to 100 ms when none are
 * ready. After more than five empty polls in a row it flushes partly decoded chars. Afterwards it
 * reads the stream to its end with blocking reads, then always finishes the decoder and closes the
 * stream.
 */
package com.jetbrains.toolbox.process

import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit

private class StreamPump(
  private val charset: Charset,
  private val consumer: (String) -> Unit,
  private val streamOf: (Process) -> InputStream,
  private val process: Process
) : () -> Unit {

  override fun invoke() {
    val decoder = LineDecoder(charset, CharBuffer.allocate(StreamUtil.getHalfBufferSize()), consumer)
    val buffer = ByteBuffer.allocate(StreamUtil.getBufferSize())
    streamOf(process).use { input ->
      var idleCount = 0
      try {
        do {
          // Liveness is checked before each read, so output written just before exit is left for
          // the drain loop.
          if (!process.isAlive) {
            break
          }
          if (Thread.currentThread().isInterrupted) {
            break
          }
          when (StreamUtil.readAvailable(input, buffer)) {
            DataAvailability.NEW_DATA_ARRIVED -> {
              // New data resets the idle count, so a flush needs an unbroken quiet spell.
              idleCount = 0
              decoder.write(buffer)
            }
            DataAvailability.NOT_AVAILABLE -> {
              // waitFor returns early if the process exits, so an exit is noticed within about 100
              // ms.
              idleCount++
              process.waitFor(100L, TimeUnit.MILLISECONDS)
            }
            else -> {}
          }
          // A flush fires on the sixth empty poll in a row, so partial lines reach the consumer
          // while the process keeps running.
          if (idleCount > 5) {
            idleCount = 0
            decoder.flushChars()
          }
        } while (true)

        // Drain whatever is still buffered in the stream once the process has stopped
        while (true) {
          var messageLen = 0
          do {
            // The read goes straight into the backing array, so the position is moved by hand
            // below.
            val bytesRead = input.read(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining())
            // A return of -1 at end of stream, or 0, ends this fill pass.
            if (bytesRead <= 0) break
            messageLen += bytesRead
            buffer.position(buffer.position() + bytesRead)
            Thread.yield()
          } while (buffer.hasRemaining())

          // A pass that read nothing means the stream is exhausted.
          if (messageLen <= 0) break
          decoder.write(buffer)
        }
      } finally {
        // The decoder is finished even when a read throws.
        decoder.finish(buffer)
      }
    }
  }
}
