/*
 * Turns bytes into text chunks for a callback, decoding with the given charset into a CharBuffer
 * supplied by the caller. Callers pass byte buffers in fill mode to feed repeatedly, then once to
 * finish. Both methods flip the bytes to read them and compact them afterwards, so an incomplete
 * multibyte sequence waits for the next call.
 */
package com.jetbrains.toolbox.process

import com.jetbrains.toolbox.AppInfo
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.nio.charset.CharsetDecoder
import java.nio.charset.CodingErrorAction
import kotlin.text.StringsKt

class LineDecoder(
    charset: Charset,
    private val buffer: CharBuffer,
    private val callback: (String) -> Unit
) {
    private val decoder: CharsetDecoder

    /**
     * The parameter shadows the char buffer field, so this.buffer is the CharBuffer.
     */
    fun feed(buffer: ByteBuffer) {
        val workingDirectory: String? = ProcessRunner.getWorkingDirectory()
        buffer.flip()
        try {
            decoder.decode(buffer, this.buffer, false)
        } finally {
            buffer.compact()
        }
        val chars = this.buffer
        chars.flip()
        try {
            val index = StringsKt.a(chars, charArrayOf(), 0, false)
            if (index > 0) {
                callback(chars.subSequence(0, index + 1).toString())
                chars.position(index + 1)
            }
        } finally {
            chars.compact()
        }
        // Text is also flushed when more than a third of either buffer is in use. With capacity
        // 300, 101 held elements leave 199 remaining, which is below 200.
        if (buffer.remaining() < buffer.capacity() * 2 / 3) {
            flushPending()
        }
        if (this.buffer.remaining() < this.buffer.capacity() * 2 / 3) {
            flushPending()
        }
        if (workingDirectory == null) {
            AppInfo.setCachedInts(IntArray(3))
        }
        return
    }

    fun flushPending() {
        val chars = buffer
        chars.flip()
        try {
            val text = chars.toString()
            if (text.length > 0) {
                callback(text)
            }
        } finally {
            chars.compact()
        }
        buffer.clear()
    }

    fun finish(buffer: ByteBuffer) {
        buffer.flip()
        try {
            // With endOfInput set to true, the decoder treats trailing partial bytes as malformed,
            // and they are replaced rather than kept.
            decoder.decode(buffer, this.buffer, true)
        } finally {
            buffer.compact()
        }
        decoder.flush(this.buffer)
        flushPending()
    }

    init {
        decoder = charset.newDecoder()
        // Malformed and unmappable input is replaced instead of raising an error.
        decoder.onMalformedInput(CodingErrorAction.REPLACE)
        decoder.onUnmappableCharacter(CodingErrorAction.REPLACE)
        decoder.replaceWith("")
    }
}
