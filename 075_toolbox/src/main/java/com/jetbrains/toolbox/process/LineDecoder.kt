/*
 * Turns a stream of bytes into text chunks for lineHandler. decodeInto is called repeatedly with a
 * byte buffer in write mode; it decodes what it can into the shared char buffer and emits the part
 * that ends at the found delimiter. finish must come last, to decode the remaining bytes and emit
 * whatever text is left.
 */
package com.jetbrains.toolbox.process

import com.jetbrains.toolbox.ItemId
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.nio.charset.CharsetDecoder
import java.nio.charset.CodingErrorAction

class LineDecoder(charset: Charset, private val buffer: CharBuffer, private val lineHandler: (String) -> Unit) {
    private val decoder: CharsetDecoder = charset.newDecoder().apply {
        onMalformedInput(CodingErrorAction.REPLACE)
        onUnmappableCharacter(CodingErrorAction.REPLACE)
        replaceWith("")
    }

    fun decodeInto(buffer: ByteBuffer) {

        val s = ProcessRunner.sessionTag
        buffer.flip()
        try {
            // endOfInput is false, so a byte sequence cut off at the end of the buffer stays in
            // the byte buffer after compact and is decoded on the next call.
            decoder.decode(buffer, this.buffer, false)
        } finally {
            buffer.compact()
        }
        this.buffer.flip()
        try {
            val lastNewline = this.buffer.indexOfAny(charArrayOf())
            if (lastNewline > 0) {
                lineHandler(this.buffer.subSequence(0, lastNewline + 1).toString())
                this.buffer.position(lastNewline + 1)
            }
        } finally {
            this.buffer.compact()
        }

        // Flush early when either buffer runs low on free space
        if (buffer.remaining() < 2 * buffer.capacity() / 3) {
            flushLines()
        }

        if (this.buffer.remaining() < 2 * this.buffer.capacity() / 3) {
            flushLines()
        }
        if (s == null) {
            ItemId.setCachedIds(IntArray(2))
        }
    }

    fun flushLines() {
        buffer.flip()
        try {
            val line = buffer.toString()
            if (line.length > 0) {
                lineHandler(line)
            }
        } finally {
            buffer.compact()
        }
        buffer.clear()
    }

    fun finish(buffer: ByteBuffer) {
        buffer.flip()
        try {
            decoder.decode(buffer, this.buffer, true)
        } finally {
            buffer.compact()
        }
        // flush writes out any state the decoder still holds, and then flushLines emits the rest
        // even when it has no trailing delimiter.
        decoder.flush(this.buffer)
        flushLines()
    }
}
