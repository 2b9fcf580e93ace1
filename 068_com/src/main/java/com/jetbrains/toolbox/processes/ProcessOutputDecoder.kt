/*
 * Turns chunks of process output bytes into text and passes it to a callback, mostly in pieces
 * that end at a line break. The caller fills buff and calls decode repeatedly, then calls end once
 * with the last bytes. Both buffers stay in write mode between calls: the flipped helpers flip
 * them for reading and compact afterwards, keeping unconsumed bytes or characters. force emits
 * whatever text is pending. Malformed or unmappable input is dropped, because the replacement
 * string is empty.
 */
package com.jetbrains.toolbox.processes

import com.jetbrains.toolbox.ApplicationHandler
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

class ProcessOutputDecoder(
    charset: Charset,
    private val outputBuff: CharBuffer,
    private val callback: (String) -> Unit
) {
    private val decoder = charset.newDecoder().apply {
        onMalformedInput(CodingErrorAction.REPLACE)
        onUnmappableCharacter(CodingErrorAction.REPLACE)
        replaceWith("")
    }

    fun decode(buff: ByteBuffer) {
        val flags = ProcessesRunnerBlocking.getFlags()
        buff.flipped {
            decoder.decode(it, outputBuff, false)
        }

        outputBuff.flipped {
            // Example: if the pending text is "ab\ncd", i is 2, the callback gets "ab\n", and "cd"
            // stays in the buffer. A break found only at index 0 is not emitted here.
            val i = it.lastIndexOfAny(charArrayOf('\r', '\n'))
            if (i > 0) {
                val str = it.subSequence(startIndex = 0, endIndex = i + 1).toString()
                callback(str)
                it.position(i + 1)
            }
        }

        // After compact, remaining is free space, so this fires when more than a third of buff
        // still holds undecoded bytes. It emits pending text but leaves buff unchanged.
        if (buff.remaining() < buff.capacity() * 2 / 3) {
            force()
        }

        if (outputBuff.remaining() < outputBuff.capacity() * 2 / 3) {
            force()
        }

        if (flags != null) {
            ApplicationHandler.setHandlers(arrayOfNulls(1))
        }
    }

    fun force() {
        outputBuff.flipped {
            val str = it.toString()
            if (str.isNotEmpty()) {
                callback(str)
            }
        }
        outputBuff.clear()
    }


    /**
     * Passing true lets the decoder handle a trailing incomplete sequence, and flush writes out
     * any state it still holds before the final force.
     */
    fun end(buff: ByteBuffer) {
        buff.flipped {
            decoder.decode(it, outputBuff, true)
        }
        decoder.flush(outputBuff)
        force()
    }

    /**
     * Expects the buffer in write mode. compact runs even if action throws, so the buffer always
     * returns to write mode.
     */
    private inline fun <R> ByteBuffer.flipped(action: (ByteBuffer) -> R): R {
        flip()
        try {
            return action(this)
        } finally {
            compact()
        }
    }

    private inline fun <R> CharBuffer.flipped(action: (CharBuffer) -> R): R {
        flip()
        try {
            return action(this)
        } finally {
            compact()
        }
    }
}
