/*
 * Sends a message buffer and waits for the send to finish. BufferSendFunction is a function object
 * that takes one MessageBuffer; each call blocks the calling thread until SendBufferCoroutine,
 * given the function itself and the buffer, completes. The private helpers below restore an
 * encoded constant with a position-keyed XOR.
 */
package com.jetbrains.toolbox.interop.bridge

import b.a.a.DT
import kotlinx.coroutines.runBlocking

internal class BufferSendFunction(val channel: DT) : (MessageBuffer) -> Unit {

    override fun invoke(buffer: MessageBuffer) {
        // Because of runBlocking, invoke returns only after the send block ends. Passing
        // this@BufferSendFunction gives the coroutine access to channel.
        runBlocking { SendBufferCoroutine(this@BufferSendFunction, buffer) }
    }
}

private val parameterName = decodeString(110, decodeChars(""))

// Restores an encoded string constant.
private fun decodeString(key: Int, charArray: CharArray): String {
    var key1: Int
    var i = 0

    while (i < charArray.size) {
        var c = charArray[i]

        when (i % 7) {
            0 -> {
                key1 = 123
            }

            1 -> {
                key1 = 53
            }

            2 -> {
                key1 = 37
            }

            3 -> {
                key1 = 87
            }

            4 -> {
                key1 = 46
            }

            5 -> {
                key1 = 34
            }

            else -> {
                key1 = 79
            }
        }

        // The mask is key xor a value that repeats every 7 positions. For example, at index 0 with
        // key 110 the mask is 110 xor 123 = 21.
        charArray[i] = (c.code xor (key xor key1)).toChar()
        ++i
    }

    return (String(charArray).intern())
}

private fun decodeChars(s: String): CharArray {
    val charArray = s.toCharArray()
    if (charArray.size < 2) {
        charArray[0] = (charArray[0].code xor 79).toChar()
    }

    return charArray

}
