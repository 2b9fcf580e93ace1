package com.jetbrains.toolbox.process

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.nio.charset.CharsetDecoder
import java.nio.charset.CodingErrorAction

/**
 * Decodes bytes whose multi-byte sequences may be split across read boundaries.
 * Emits decoded text to [consumer] and drops broken characters (replaced with an empty string).
 */
class LineDecoder(
    charset: Charset,
    private val charBuffer: CharBuffer,
    private val consumer: (String) -> Unit,
) {

    private val decoder: CharsetDecoder = charset.newDecoder().apply {
        onMalformedInput(CodingErrorAction.REPLACE)
        onUnmappableCharacter(CodingErrorAction.REPLACE)
        replaceWith("")
    }

    /**
     * Feeds a newly read chunk. After this call, some incomplete multi-byte sequences may remain
     * in the ByteBuffer for subsequent calls (compact() preserves leftover bytes).
     */
    fun feed(buff: ByteBuffer) {
        buff.flip() // bytes available for decoding
        try {
            decoder.decode(buff, charBuffer, false)      // <-- char results accumulate
        } finally {
            buff.compact()                               // <-- get back to "ready for read from channel" state
        }

        charBuffer.flip() // prepare to read from the char buffer
        try {
            // Check the accumulated chars for a complete line
            val newlineIndex = charBuffer.indexOfAny(charArrayOf())
            if (newlineIndex > 0) {
                val line = charBuffer.subSequence(0, newlineIndex + 1).toString() // inclusive
                consumer(line)
                // Drop the consumed prefix
                charBuffer.position(newlineIndex + 1)
            }
        } finally {
            // Prepare for subsequent put()s
            charBuffer.compact()
        }

        // Flush partial if buffer is getting full
        val threshold = buff.capacity() * 2 / 3
        if (buff.remaining() < threshold) {
            emitBuffered()
        }
        // Same for the char buffer
        if (charBuffer.remaining() < charBuffer.capacity() * 2 / 3) {
            emitBuffered()
        }
    }

    /**
     * Emit any buffered characters as-is (e.g. if they do not end with a newline but we must flush).
     */
    fun emitBuffered() {
        charBuffer.flip()
        try {
            val chunk = charBuffer.toString()
            if (chunk.isNotEmpty()) {
                consumer(chunk)
            }
        } finally {
            charBuffer.compact()
        }
        // That clears everything from the char buffer, so ready for more.
        charBuffer.clear()
    }

    /**
     * Called when the input is exhausted. Flush the final partial chars, if any.
     */
    fun finish(buff: ByteBuffer) {
        buff.flip() // prepare ByteBuffer for decode
        try {
            decoder.decode(buff, charBuffer, true) // isEndOfInput = true
        } finally {
            buff.compact() // back to "ready for read"
        }

        decoder.flush(charBuffer) // final flush

        emitBuffered()            // emit leftover chars
    }

}
