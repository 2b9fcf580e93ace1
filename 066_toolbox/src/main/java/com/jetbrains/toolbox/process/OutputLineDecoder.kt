/*
 * Decodes raw process output bytes into a shared CharBuffer and hands the decoded text to
 * lineConsumer. Callers write bytes into buff and call feed repeatedly, then call finish once at
 * the end of the stream. Between calls, both buffers stay in write mode; feed flushes the pending
 * text through flushBuffer once either buffer is more than about a third full.
 */
package com.jetbrains.toolbox.process

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.nio.charset.CharsetDecoder
import java.nio.charset.CodingErrorAction

class OutputLineDecoder(
    charset: Charset,
    private val charBuffer: CharBuffer,
    private val lineConsumer: (String) -> Unit,
) {
    private val decoder: CharsetDecoder =
        charset.newDecoder()
            .onMalformedInput(CodingErrorAction.REPLACE)
            .onUnmappableCharacter(CodingErrorAction.REPLACE)
            .replaceWith("")

    /**
     * buff must be in write mode on entry. Flip switches it to read mode for decoding, and compact
     * switches it back while keeping unread bytes.
     */
    fun feed(buff: ByteBuffer) {
        buff.flip()

        try {
            // With endOfInput false, an incomplete multi-byte sequence at the end stays in buff
            // and is completed by the next feed.
            decoder.decode(buff, charBuffer, false)
        } finally {
            buff.compact()
        }

        charBuffer.flip()
        try {
            val i =
                charBuffer.indexOfAny(
                    charArrayOf(),
                    startIndex = 0,
                    ignoreCase = false,
                )

            if (i > 0) {
                lineConsumer(charBuffer.subSequence(0, i + 1).toString())
                charBuffer.position(i + 1)
            }
        } finally {
            charBuffer.compact()
        }

        // After compact, remaining() is the free space. With a capacity of 300, this flushes once
        // fewer than 200 bytes are free, which means more than 100 bytes are still undecoded.
        if (buff.remaining() < buff.capacity() * 2 / 3) {
            flushBuffer()
        }

        if (charBuffer.remaining() < charBuffer.capacity() * 2 / 3) {
            flushBuffer()
        }
    }

    fun flushBuffer() {
        charBuffer.flip()
        try {
            val s = charBuffer.toString()
            if (s.isNotEmpty()) {
                lineConsumer(s)
            }
        } finally {
            charBuffer.compact()
        }
        // toString does not move the position, so compact keeps every char. clear then drops them
        // so the same text is not delivered twice.
        charBuffer.clear()
    }

    fun finish(buff: ByteBuffer) {
        buff.flip()

        try {
            // endOfInput true makes the decoder treat trailing incomplete bytes as malformed.
            // decoder.flush then writes out any state it still holds, and the decoder is not reset
            // afterwards.
            decoder.decode(buff, charBuffer, true)
        } finally {
            buff.compact()
        }

        decoder.flush(charBuffer);

        flushBuffer()
    }
}
