/*
 * Turns raw process output bytes into text chunks that end at a line break and hands each chunk to
 * a callback. Between calls both buffers stay in write mode. The flipped helpers switch a buffer
 * to read mode for one step and compact it afterwards, so bytes of a split multibyte character and
 * characters of an unfinished line carry over to the next call. Call decode after each read, and
 * call end once when input closes.
 */
package com.jetbrains.toolbox.interop.processes

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.nio.charset.CharsetDecoder
import java.nio.charset.CodingErrorAction
import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.InvocationKind
import kotlin.contracts.contract

class ProcessOutputDecoder(charset: Charset,
                           private val outputBuff: CharBuffer,
                           private val callback: (String) -> Unit) {

    private val decoder = charset.newDecoder().apply {
        onMalformedInput(CodingErrorAction.REPLACE)
        onUnmappableCharacter(CodingErrorAction.REPLACE)
        // Malformed or unmappable input becomes a question mark instead of throwing.
        replaceWith("?")
    }

    fun decode(buff: ByteBuffer) {
        buff.flipped {
            decoder.decode(buff, outputBuff, false)
        }
        outputBuff.flipped { sequence ->
            val lastIndex = sequence.lastIndexOfAny(listOf('\r', '\n').toCharArray())
            if (lastIndex >= 0) {
                callback(sequence.subSequence(0, lastIndex + 1).toString())
                // Moving the position past the emitted text lets the following compact keep only
                // the unfinished tail of the line.
                sequence.position(lastIndex + 1)
            }
        }
        if (buff.remaining() < buff.capacity() * 2 / 3) {
            force()
        }
        // For a capacity of 3000 the threshold is 2000, so once more than 1000 characters wait
        // without a line break, they are sent as a partial line.
        if (outputBuff.remaining() < outputBuff.capacity() * 2 / 3) {
            force()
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

    fun end(buff: ByteBuffer) {
        buff.flipped {
            decoder.decode(it, outputBuff, true)
        }
        decoder.flush(outputBuff)
        force()
    }

    @OptIn(ExperimentalContracts::class)
    private inline fun <R> ByteBuffer.flipped(action: (ByteBuffer) -> R): R {
        contract { callsInPlace(action, InvocationKind.AT_MOST_ONCE) }
        flip()
        try {
            return action(this)
        }
        finally {
            compact()
        }
    }

    @OptIn(ExperimentalContracts::class)
    private inline fun <R> CharBuffer.flipped(action: (CharBuffer) -> R): R {
        contract { callsInPlace(action, InvocationKind.AT_MOST_ONCE) }
        flip()
        try {
            return action(this)
        }
        finally {
            compact()
        }
    }

}
