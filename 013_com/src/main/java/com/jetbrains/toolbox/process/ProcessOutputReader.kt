package com.jetbrains.toolbox.process

import com.jetbrains.toolbox.ProductInfo2
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit

/**
 * Reads and decodes process output in a loop, forwarding complete lines.
 *
 * Continuously reads available bytes from the process stream using [StreamReader.readAvailable],
 * decodes byte sequences through a [LineDecoder], and flushes pending text after repeated idle
 * intervals. Runs until the process terminates or the thread is interrupted, then drains what
 * is left in the stream.
 */
internal class ProcessOutputReader(
    private val charset: Charset,
    private val lineConsumer: (String) -> Unit,
    private val streamFactory: (Process) -> InputStream,
    private val process: Process,
) : () -> Unit {
    override fun invoke() {
        readOutput()
    }
    fun readOutput() {
        val sb = CharBuffer.allocate(StreamReader.getSmallBufferSize())
        val decoder = LineDecoder(charset, sb, lineConsumer)
        val enVar = ProcessRunner.isVerbose()
        val bb = ByteBuffer.allocate(StreamReader.getLargeBufferSize())
        streamFactory(process).use { inputStream ->
            var idleIntervals = 0
            try {
                do {
                    // Check if the process is still alive or the thread has been interrupted
                    if (!process.isAlive || Thread.currentThread().isInterrupted) {
                        break
                    }
                    val signal = StreamReader.readAvailable(inputStream, bb)
                    var shouldProcessData = false
                    when (signal) {
                        ReadResult.NOT_AVAILABLE -> {
                            idleIntervals++
                            process.waitFor(100, TimeUnit.MILLISECONDS)
                            shouldProcessData = enVar
                        }
                        ReadResult.NEW_DATA_ARRIVED -> {
                            shouldProcessData = true
                        }
                        else -> {}
                    }
                    if (shouldProcessData) {
                        idleIntervals = 0
                        decoder.decodeInput(bb)
                    }
                    if (idleIntervals > 5) {
                        // If we have not received any data for a while, flush any pending
                        // characters to avoid buffering indefinitely when the process stalls.
                        idleIntervals = 0
                        decoder.emitLines()
                    }
                    if (enVar) {
                        break
                    }
                } while (true)
                // Drain what is left in the stream, filling the buffer before each decode.
                while (true) {
                    var bufferCount = 0
                    while (true) {
                        val r = inputStream.read(bb.array(), bb.arrayOffset() + bb.position(),
                            bb.remaining())
                        if (r > 0) {
                            bufferCount += r
                            bb.position(bb.position() + r)
                            Thread.`yield`()
                            if (bb.hasRemaining()) {
                                continue
                            }
                        }
                        break
                    }
                    val signalExtra = if (bufferCount > 0) ReadResult.NEW_DATA_ARRIVED
                        else ReadResult.NOT_AVAILABLE
                    if (signalExtra == ReadResult.NOT_AVAILABLE) {
                        break
                    }
                    decoder.decodeInput(bb)
                    if (enVar) {
                        break
                    }
                }
            } finally {
                decoder.finish(bb)
            }
        }
        if (ProductInfo2.getCacheKey() == null) {
            ProcessRunner.setVerbose(enVar.not())
        }
    }
    companion object {
        // String table, decoded once when the class is loaded
        private val strings: Array<String?> = run {
            val result = arrayOfNulls<String>(4)
            var count = 0
            var source = ""
            var length = source.length
            var chunk = 37
            var key = 122
            var pos = -1
            var secondPart = false
            while (true) {
                pos++
                result[count++] = decodeString(key, toXorChars(source.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = source[pos].code
                    continue
                }
                if (secondPart) {
                    break
                }
                // the second part of the table uses its own key
                secondPart = true
                source = ""
                length = source.length
                chunk = 4
                key = 32
                pos = -1
            }
            result
        }
        private fun toXorChars(s: String): CharArray {
            val c = s.toCharArray()
            if (c.size < 2) {
                c[0] = c[0].code.xor(0x4c).toChar()
            }
            return c
        }
        private fun decodeString(i: Int, c: CharArray): String {
            for (it in c.indices) {
                val p = when (it % 7) {
                    0 -> 26
                    1 -> 3
                    2 -> 40
                    3 -> 49
                    4 -> 49
                    5 -> 31
                    else -> 76
                }
                c[it] = c[it].code.xor(i xor p).toChar()
            }
            return String(c).intern()
        }
    }
}
