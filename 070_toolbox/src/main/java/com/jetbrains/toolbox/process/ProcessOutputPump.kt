/*
 * Pumps one stream of a process, chosen by streamSelector, into a LineDecoder that forwards text
 * to the handler. While the process is alive and the thread is not interrupted, it polls for
 * available bytes and waits up to 100 ms after each empty poll. After that it reads the stream to
 * its end, and in every case it finally calls finish on the decoder. The pump is a no-argument
 * function, so it can be handed to a thread or an executor as a task.
 */
package com.jetbrains.toolbox.process

import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit

internal class ProcessOutputPump(
    private val charset: Charset,
    private val handler: (String) -> Unit,
    private val streamSelector: (Process) -> InputStream,
    private val process: Process
) : () -> Unit {

    override fun invoke() {
        drain()
    }

    private fun drain() {
        val expectedIdleIterations = 5
        val charBuffer = CharBuffer.allocate(StreamReader.chunkSize)
        val decoder = LineDecoder(charset, charBuffer, handler)

        val bytesBuffer = ByteBuffer.allocate(StreamReader.bufferSize)
        streamSelector(process).use { inputStream ->
            var emptyReadIterations = 0
            try {
                while (process.isAlive && !Thread.currentThread().isInterrupted) {
                    val size = StreamReader.readAvailable(inputStream, bytesBuffer)
                    when {
                        size == ReadResult.NOT_AVAILABLE -> {
                            emptyReadIterations++
                            process.waitFor(100, TimeUnit.MILLISECONDS)
                        }

                        size == ReadResult.NEW_DATA_ARRIVED -> {
                            emptyReadIterations = 0
                            decoder.feed(bytesBuffer)
                        }
                    }

                    // Five idle polls are tolerated. On the sixth empty poll in a row the decoder
                    // gets emitRemaining and the counter restarts. This means up to about 600 ms
                    // without new bytes triggers it while the process still runs; waitFor can
                    // return sooner if the process exits.
                    if (emptyReadIterations > expectedIdleIterations) {
                        emptyReadIterations = 0
                        decoder.emitRemaining()
                    }
                }

                // The process is gone or the thread was interrupted: read what is left in the stream
                while (true) {
                    var totalRead = 0
                    while (true) {
                        // Bytes go straight into the buffer's backing array at its current
                        // position, and the position is advanced by hand. The loop stops at end of
                        // stream, at a zero-length read, or when the buffer is full.
                        val read = inputStream.read(
                            bytesBuffer.array(),
                            bytesBuffer.arrayOffset() + bytesBuffer.position(),
                            bytesBuffer.remaining()
                        )
                        if (read <= 0) break
                        totalRead += read
                        bytesBuffer.position(bytesBuffer.position() + read)
                        Thread.yield()
                        if (!bytesBuffer.hasRemaining()) break
                    }
                    val size = if (totalRead > 0) ReadResult.NEW_DATA_ARRIVED else ReadResult.NOT_AVAILABLE
                    if (size == ReadResult.NOT_AVAILABLE) break
                    decoder.feed(bytesBuffer)
                }
            } finally {
                // Runs before use closes the stream, including when reading throws.
                decoder.finish(bytesBuffer)
            }
        }
    }
}
