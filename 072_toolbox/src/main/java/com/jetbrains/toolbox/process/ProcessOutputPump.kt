/*
 * Copies a process's output stream into a line decoder until the process ends, then drains
 * whatever remains. While the process lives, it polls with readAvailable and waits on the process
 * between empty polls. After the process ends or the thread is interrupted, it reads with blocking
 * calls until a pass gets nothing. The decoder is closed in all cases.
 */
package com.jetbrains.toolbox.process

import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit

internal class ProcessOutputPump(
    private val charset: Charset,
    private val consumer: (String) -> Unit,
    private val streamOpener: (Process) -> InputStream,
    private val process: Process
) : () -> Unit {

    override fun invoke() = pump()

    fun pump() {

        val charBuffer = CharBuffer.allocate(smallBufferSize)
        val decoder = LineDecoder(charset, charBuffer, consumer)

        val byteBuffer = ByteBuffer.allocate(largeBufferSize)
        streamOpener.invoke(process).use { stream ->
            var numberOfUnsuccessfulReads = 0
            try {
                // the process is still running
                while (process.isAlive && !Thread.currentThread().isInterrupted) {
                    val readState = readAvailable(stream, byteBuffer)
                    when (readState) {
                        ReadState.NEW_DATA_ARRIVED -> {
                            numberOfUnsuccessfulReads = 0
                            decoder.write(byteBuffer)
                        }
                        ReadState.NOT_AVAILABLE -> {
                            // waitFor returns as soon as the process exits, so this pause lasts at
                            // most 100 ms and ends early on exit.
                            numberOfUnsuccessfulReads++
                            process.waitFor(100, TimeUnit.MILLISECONDS)
                        }
                        else -> {
                        }
                    }

                    // Six empty polls in a row, about 600 ms at most, force a flush, so a partial
                    // line is not held back while the output is idle.
                    if (numberOfUnsuccessfulReads > 5) {
                        numberOfUnsuccessfulReads = 0
                        decoder.flushBuffer()
                    }
                }

                // the process has ended or the thread was interrupted: read what is left
                while (true) {
                    var totalRead = 0
                    // Fills the buffer until read reports no data or end of stream, or until the
                    // buffer is full.
                    while (true) {
                        val readSize =
                            stream.read(
                                byteBuffer.array(),
                                byteBuffer.arrayOffset() + byteBuffer.position(),
                                byteBuffer.remaining()
                            )

                        if (readSize <= 0) {
                            break
                        }
                        totalRead += readSize
                        byteBuffer.position(byteBuffer.position() + readSize)
                        Thread.yield()
                        if (!byteBuffer.hasRemaining()) {
                            break
                        }
                    }

                    // A pass that reads nothing ends the drain.
                    if (totalRead == 0) {
                        break
                    }

                    decoder.write(byteBuffer)
                }
            } finally {
                // Runs even if reading throws, and before use closes the stream.
                decoder.close(byteBuffer)
            }
        }
    }
}
