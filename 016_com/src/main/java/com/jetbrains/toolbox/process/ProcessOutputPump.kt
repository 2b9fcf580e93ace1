/*
 * Copies a process's output stream, opened by streamOpener, into a LineDecoder that passes decoded
 * text to onChunk. It polls while the process is alive and the thread is not interrupted, and each
 * empty poll waits on the process for up to 100 ms. More than five empty polls in a row make the
 * decoder emit what it holds. After the loop the rest of the stream is drained. The finally block
 * calls finish even if reading throws, before use closes the stream.
 */
package com.jetbrains.toolbox.process

import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit

internal class ProcessOutputPump(
    private val charset: Charset,
    private val onChunk: (String) -> Unit,
    private val streamOpener: (Process) -> InputStream,
    private val process: Process,
) : () -> Unit {
    override fun invoke() = pump()

    internal fun pump() {
        val decoded = CharBuffer.allocate(CHAR_BUFFER_SIZE)
        val decoder = LineDecoder(charset, decoded, onChunk)
        val read = ByteBuffer.allocate(BYTE_BUFFER_SIZE)
        var iterations = 0

        streamOpener(process).use { inputStream ->
            try {
                while (process.isAlive && !Thread.currentThread().isInterrupted) {
                    when (read(inputStream, read)) {
                        ReadResult.NEW_DATA_ARRIVED -> {
                            // Reset here so that only consecutive empty polls count toward a
                            // forced flush.
                            iterations = 0
                            decoder.write(read)
                        }

                        ReadResult.NOT_AVAILABLE -> {
                            // wait up to 100 ms for the process to finish before polling again
                            iterations++
                            process.waitFor(100L, TimeUnit.MILLISECONDS)
                        }
                    }

                    // after several empty polls, flush what has been decoded so far
                    if (iterations > 5) {
                        // For example, six empty polls in a row, at most about 600 ms of waiting,
                        // trigger one emitLines, and counting starts again.
                        iterations = 0
                        decoder.emitLines()
                    }
                }
                // Output still buffered after the process exits is read here, without checking
                // whether the process is alive.
                while (inputStream.read(read) != ReadResult.NOT_AVAILABLE) {
                    decoder.write(read)
                }
            } finally {
                // Runs inside use, so finish is handed the shared byte buffer before the stream is
                // closed.
                decoder.finish(read)
            }
        }
    }
}
