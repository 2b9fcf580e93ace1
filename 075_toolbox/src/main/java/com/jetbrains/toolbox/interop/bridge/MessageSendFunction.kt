/*
 * Sends a named message and waits for the send to finish. MessageSendFunction takes a pair of a
 * String and an fR; invoke blocks the calling thread with runBlocking until SendMessageCoroutine,
 * given the function and the pair, completes. The private helpers restore an encoded constant with
 * a position-keyed XOR.
 */
package com.jetbrains.toolbox.interop.bridge

import b.a.a.DT
import com.a.a.c.j.fR
import kotlinx.coroutines.runBlocking

internal class MessageSendFunction(val channel: DT) : (Pair<String, fR>) -> Unit {

    override fun invoke(x: Pair<String, fR>) {
        runBlocking { SendMessageCoroutine(this@MessageSendFunction, x) }
    }
}

private val parameterName = decodeString(35, decodeChars(""))

// Restores an encoded string constant.
private fun decodeString(key: Int, charArray: CharArray): String {
    var key1: Int
    var i = 0

    while (i < charArray.size) {
        var c = charArray[i]

        when (i % 7) {
            0 -> {
                key1 = 106
            }

            1 -> {
                key1 = 97
            }

            2 -> {
                key1 = 52
            }

            3 -> {
                key1 = 72
            }

            4 -> {
                key1 = 92
            }

            5 -> {
                key1 = 59
            }

            else -> {
                key1 = 118
            }
        }

        // At index 0 with key 35, the mask is 35 xor 106 = 73. The mask pattern repeats every 7
        // chars.
        charArray[i] = (c.code xor (key xor key1)).toChar()
        ++i
    }

    return (String(charArray).intern())
}

/**
 * A one-char input has that char XORed with 118. Longer inputs are returned unchanged.
 */
private fun decodeChars(s: String): CharArray {
    val charArray = s.toCharArray()
    if (charArray.size < 2) {
        charArray[0] = (charArray[0].code xor 118).toChar()
    }

    return charArray

}
