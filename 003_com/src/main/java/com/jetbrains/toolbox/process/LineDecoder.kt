/*
 * Decodes bytes to text incrementally and hands the text to a consumer in pieces. feed pushes the
 * caller's input bytes through a charset decoder that replaces bad input, writing into a shared
 * char buffer. It emits a leading piece, then flushes the rest when either buffer runs short of
 * free space. finish decodes the tail with end-of-input set. Both buffers are left in write mode
 * between calls.
 */
package com.jetbrains.toolbox.process

import com.jetbrains.toolbox.EncodedContent
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

class LineDecoder(
    charset: Charset,
    private val buffer: CharBuffer,
    private val consumer: (String) -> Unit
) {
    private val decoder = charset.newDecoder().apply {
        onMalformedInput(CodingErrorAction.REPLACE)
        onUnmappableCharacter(CodingErrorAction.REPLACE)
        replaceWith("")
    }

    fun feed(input: ByteBuffer) {
        val token = ProcessRunner.getCurrentTag()

        // Input arrives in write mode, so it is flipped for reading. compact in finally moves
        // undecoded bytes, such as a split multi-byte sequence, to the front for the next feed.
        input.flip()
        try {
            decoder.decode(input, buffer, false)
        } finally {
            input.compact()
        }

        buffer.flip()
        try {
            val index = buffer.indexOfAny(charArrayOf(), 0, false)
            if (index > 0) {
                consumer(buffer.subSequence(0, index + 1).toString())
                buffer.position(index + 1)
            }
        } finally {
            buffer.compact()
        }

        // After compact, remaining is the free space. With capacity 9, a flush happens once fewer
        // than 6 slots are free.
        if (input.remaining() < input.capacity() * 2 / 3) {
            flushPending()
        }

        if (buffer.remaining() < buffer.capacity() * 2 / 3) {
            flushPending()
        }

        if (token == null) {
            EncodedContent.setTokens(IntArray(3))
        }
    }

    fun flushPending() {
        buffer.flip()
        try {
            val text = buffer.toString()
            if (text.isNotEmpty()) {
                consumer(text)
            }
        } finally {
            buffer.compact()
        }
        // toString does not advance the position, so compact keeps the emitted text and clear is
        // what discards it.
        buffer.clear()
    }

    fun finish(input: ByteBuffer) {
        input.flip()
        try {
            decoder.decode(input, buffer, true)
        } finally {
            input.compact()
        }

        // flush writes out any chars the decoder still holds after end-of-input, before the final
        // flushPending emits everything.
        decoder.flush(buffer)
        flushPending()
    }
}
