/*
 * Decodes a byte stream chunk by chunk and hands the text to a consumer. The caller fills a
 * ByteBuffer in write mode. decodeInput decodes it into the shared CharBuffer and keeps any
 * undecoded bytes for the next call. finish must come last, to decode the leftovers and emit the
 * rest.
 */
package com.jetbrains.toolbox.process

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

class LineDecoder(
    charset: Charset,
    private val charBuffer: CharBuffer,
    private val consumer: (String) -> Unit,
) {
    /**
     * Malformed or unmappable bytes are dropped rather than thrown, because the replacement is
     * empty.
     */
    private val decoder = charset.newDecoder().run {
        onMalformedInput(CodingErrorAction.REPLACE)
        onUnmappableCharacter(CodingErrorAction.REPLACE)
        replaceWith("")
    }

    fun decodeInput(buff: ByteBuffer) {
        buff.flip()
        try {
            decoder.decode(buff, charBuffer, false)
        } finally {
            buff.compact()
        }
        charBuffer.flip()
        try {
            charBuffer.lastIndexOfAny(charArrayOf()).let { lineBreakIdx ->
                if (lineBreakIdx > 0) {
                    consumer(charBuffer.subSequence(0, lineBreakIdx + 1).toString())
                    charBuffer.position(lineBreakIdx + 1)
                }
            }
        } finally {
            charBuffer.compact()
        }

        if (buff.remaining() < ((2 * buff.capacity()) / 3)) {
            flushPending()
        }
        // After compact, remaining() is the free space. With a capacity of 3000, pending text is
        // emitted once fewer than 2000 chars are free.
        if (charBuffer.remaining() < ((2 * charBuffer.capacity()) / 3)) {
            flushPending()
        }
    }

    fun flushPending() {
        charBuffer.flip()
        try {
            val content = charBuffer.toString()
            if (content.isNotEmpty()) {
                consumer(content)
            }
        } finally {
            charBuffer.compact()
        }
        charBuffer.clear()
    }

    fun finish(buff: ByteBuffer) {
        buff.flip()
        try {
            // True marks the end of input, so an incomplete trailing byte sequence is now dropped
            // instead of kept for later.
            decoder.decode(buff, charBuffer, true)
        } finally {
            buff.compact()
        }
        decoder.flush(charBuffer)
        flushPending()
    }
}
