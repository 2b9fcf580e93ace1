/*
 * Turns a stream of bytes into text for a String callback. Raw bytes are decoded into a shared
 * char buffer by a replacing CharsetDecoder, and buffered text is handed on whenever either buffer
 * is more than a third full. Callers pass each filled byte buffer to write, then call finish once
 * at the end so leftover bytes and decoder state are flushed.
 */
package com.jetbrains.toolbox.process

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.nio.charset.CharsetDecoder
import java.nio.charset.CodingErrorAction

class LineDecoder(
    charset: Charset,
    private val buffer: CharBuffer,
    private val consumer: (String) -> Unit
) {
    /**
     * Malformed or unmappable input is replaced rather than raised as a coding error.
     */
    private val decoder: CharsetDecoder = charset
        .newDecoder()
        .apply {
            onMalformedInput(CodingErrorAction.REPLACE)
            onUnmappableCharacter(CodingErrorAction.REPLACE)
            replaceWith("")
        }

    fun write(bytes: ByteBuffer) {
        // bytes arrives in write mode. Flip exposes what was filled, decode with endOfInput false
        // keeps an incomplete trailing sequence, and compact moves it to the front for the next
        // call.
        bytes.flip()
        try {
            decoder.decode(bytes, buffer, false)
        } finally {
            bytes.compact()
        }

        buffer.flip()
        try {
            val lineEndIndex = buffer.indexOfAny(charArrayOf())
            if (lineEndIndex > 0) {
                consumer(buffer.subSequence(0, lineEndIndex + 1).toString())
                buffer.position(lineEndIndex + 1)
            }
        } finally {
            buffer.compact()
        }

        // After compact, remaining() is free space: with capacity 3000, free space below 2000
        // means more than a third is held, so the buffered text is emitted.
        if (bytes.remaining() < (bytes.capacity() * 2) / 3) {
            emitLines()
        }

        if (buffer.remaining() < (buffer.capacity() * 2) / 3) {
            emitLines()
        }
    }

    fun emitLines() {
        buffer.flip()
        try {
            // toString copies from position to limit without moving position, so the whole
            // buffered text goes to the consumer as one string.
            val value = buffer.toString()
            if (value.isNotEmpty()) {
                consumer(value)
            }
        } finally {
            buffer.compact()
        }
        // clear drops the text that compact kept, leaving the buffer empty for the next write.
        buffer.clear()
    }

    fun finish(bytes: ByteBuffer) {
        bytes.flip()
        try {
            // Decoding with endOfInput true and then calling flush is the order CharsetDecoder
            // requires to release any final chars before the last emit.
            decoder.decode(bytes, buffer, true)
        } finally {
            bytes.compact()
        }

        decoder.flush(buffer)

        emitLines()
    }
}
