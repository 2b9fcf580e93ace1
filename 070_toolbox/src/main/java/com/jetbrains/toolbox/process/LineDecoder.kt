/*
 * Turns bytes that the caller writes into a ByteBuffer into text passed to lineCallback. feed
 * decodes what it can and compacts the buffer so incomplete byte sequences wait for the next call.
 * finish decodes the rest as end of input, flushes the decoder and emits everything left, so it
 * comes once, after the last feed.
 */
package com.jetbrains.toolbox.process

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

class LineDecoder(
    charset: Charset,
    private val charBuffer: CharBuffer,
    private val lineCallback: (String) -> Unit
) {
    /**
     * Malformed or unmappable bytes become an empty replacement, so they are dropped silently.
     */
    private val decoder = charset.newDecoder().apply {
        onMalformedInput(CodingErrorAction.REPLACE)
        onUnmappableCharacter(CodingErrorAction.REPLACE)
        replaceWith("")
    }

    fun feed(buff: ByteBuffer) {
        buff.flip()
        try {
            decoder.decode(buff, charBuffer, false)
        } finally {
            buff.compact()
        }

        // pass the decoded text up to the first delimiter to lineCallback
        charBuffer.flip()
        try {
            val lastLineBreak = charBuffer.indexOfAny(charArrayOf())
            if (lastLineBreak > 0) {
                lineCallback(charBuffer.subSequence(0, lastLineBreak + 1).toString())
                charBuffer.position(lastLineBreak + 1)
            }
        } finally {
            charBuffer.compact()
        }

        if (buff.remaining() < buff.capacity() * 2 / 3) {
            emitRemaining()
        }

        // After compact, remaining() is free space: with capacity 300, fewer than 200 free chars
        // sends all decoded text as one chunk.
        if (charBuffer.remaining() < charBuffer.capacity() * 2 / 3) {
            emitRemaining()
        }
    }

    fun emitRemaining() {
        charBuffer.flip()
        try {
            val remainingChars = charBuffer.toString()
            if (remainingChars.isNotEmpty()) {
                lineCallback(remainingChars)
            }
        } finally {
            charBuffer.compact()
        }
        charBuffer.clear()
    }

    fun finish(buff: ByteBuffer) {
        buff.flip()
        try {
            decoder.decode(buff, charBuffer, true)
        } finally {
            buff.compact()
        }
        decoder.flush(charBuffer)
        emitRemaining()
    }
}
