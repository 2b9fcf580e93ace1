/*
 * Decodes bytes that arrive in chunks into text held in a reusable CharBuffer, and passes that
 * text to a callback. Callers fill a ByteBuffer, call write for each chunk, then call close once.
 * Each call flips a buffer to read it and compacts it afterwards, so both buffers are in write
 * mode between calls.
 */
package com.jetbrains.toolbox.process

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

class LineDecoder(charset: Charset, private val buffer: CharBuffer, private val callback: (String) -> Unit) {
    /**
     * Malformed or unmappable input is replaced rather than throwing, so decoding never stops on
     * bad bytes.
     */
    private val decoder = charset.newDecoder().apply {
        onMalformedInput(CodingErrorAction.REPLACE)
        onUnmappableCharacter(CodingErrorAction.REPLACE)
        replaceWith("")
    }

    fun write(buffer: ByteBuffer) {
        buffer.flip()
        try {
            // Passing false leaves an incomplete trailing byte sequence in the ByteBuffer for the
            // next chunk.
            decoder.decode(buffer, this.buffer, false)
        } finally {
            buffer.compact()
        }
        val charArray = charArrayOf()
        this.buffer.flip()
        try {
            val foundIndex = this.buffer.indexOfAny(charArray, 0, false)
            if (foundIndex > 0) {
                callback(this.buffer.subSequence(0, foundIndex + 1).toString())
                this.buffer.position(foundIndex + 1)
            }
        } finally {
            this.buffer.compact()
        }
        if (buffer.remaining() < buffer.capacity() * 2 / 3) {
            flushBuffer()
        }
        if (this.buffer.remaining() < this.buffer.capacity() * 2 / 3) {
            flushBuffer()
        }
    }

    fun flushBuffer() {
        buffer.flip()
        try {
            val str = buffer.toString()
            if (str.isNotEmpty()) {
                callback(str)
            }
        } finally {
            buffer.compact()
        }
        buffer.clear()
    }


    fun close(buffer: ByteBuffer) {
        buffer.flip()
        try {
            decoder.decode(buffer, this.buffer, true)
        } finally {
            buffer.compact()
        }
        // After end of input, flush writes out chars the decoder still holds, before the final
        // callback.
        decoder.flush(this.buffer)
        flushBuffer()
    }
}
