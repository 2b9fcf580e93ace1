/*
 * Reads the process stream chosen by streamProvider and feeds its bytes to a LineDecoder, which
 * passes decoded text to handler. While the process is alive it polls with reads of available data
 * and waits up to 100 ms after each empty poll. Once the process exits or the thread is
 * interrupted, it drains the stream with blocking reads. The decoder is finished in finally, and
 * use closes the stream, even when an exception is thrown.
 */
package com.jetbrains.toolbox.process

import com.jetbrains.toolbox.RequestBase
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit

internal class ProcessOutputPump(
  private val charset: Charset,
  private val handler: (String) -> Unit,
  private val streamProvider: (Process) -> InputStream,
  private val process: Process
) : () -> Unit {
  override fun invoke() {
    pumpOutput()
  }

  fun pumpOutput() {
    val s = sharedString
    val outBuffer = CharBuffer.allocate(PipeReader.smallBufferSize)
    val decoder = LineDecoder(charset, outBuffer, handler)
    val buffer = ByteBuffer.allocate(PipeReader.largeBufferSize)
    // use closes the stream only after the finally block has run.
    streamProvider(process).use { stream ->
      var timesWaited = 0
      try {
        pump@ while (true) {
          if (process.isAlive && !Thread.currentThread().isInterrupted) {
            val readState = PipeReader.readAvailable(stream, buffer)
            when (readState) {
              ReadResult.NOT_AVAILABLE -> {
                // timesWaited counts empty polls in a row, and any data that arrives resets it.
                ++timesWaited
                // waitFor returns early if the process exits, so the next pass reaches the drain
                // loop.
                process.waitFor(100, TimeUnit.MILLISECONDS)
                if (s == null) {
                  timesWaited = 0
                  decoder.feed(buffer)
                }
              }

              ReadResult.NEW_DATA_ARRIVED -> {
                timesWaited = 0
                decoder.feed(buffer)
              }

              else -> Unit
            }
            // After six empty polls in a row, which is at least about 600 ms of waiting, the held
            // text reaches the handler without waiting for more input.
            if (timesWaited > 5) {
              // no new data for several polls: emit what the decoder holds
              timesWaited = 0
              decoder.emitBuffered()
            }
            if (s != null) continue
          }
          // process exited or thread interrupted - drain what is left in the stream
          while (true) {
            var bytesRead = 0
            while (true) {
              // Reads into the buffer from its position up to its limit, and a result of 0 or -1
              // ends this fill.
              val read = stream.read(
                buffer.array(),
                buffer.arrayOffset() + buffer.position(),
                buffer.remaining()
              )
              if (read > 0) {
                bytesRead += read
                buffer.position(buffer.position() + read)
                Thread.yield()
                // Keeps reading until the buffer is full, then feeds it to the decoder and fills
                // it again.
                if (buffer.hasRemaining()) continue
              }
              break
            }
            val readState =
              if (bytesRead > 0) ReadResult.NEW_DATA_ARRIVED else ReadResult.NOT_AVAILABLE

            // A fill that read nothing ends the whole pump.
            if (readState == ReadResult.NOT_AVAILABLE) break@pump
            decoder.feed(buffer)
            if (s == null) break@pump
          }
        }
      } finally {
        // finish gives the decoder any bytes still in the buffer, whether the loop ended normally
        // or by an exception.
        decoder.finish(buffer)
      }
    }
    if (RequestBase.seed == null) sharedString = ""
  }
}
