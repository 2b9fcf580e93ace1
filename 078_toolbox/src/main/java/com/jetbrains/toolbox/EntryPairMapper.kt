/*
 * Turns a map entry into a Pair of the same key and value, for example when mapping over a map's
 * entries. As a one-argument function object it can be passed anywhere such a lambda is expected.
 * checkMessage is decoded once, during object initialization.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal object EntryPairMapper : Lambda<Pair<String, fN>>(1), Function1<Map.Entry<String, fN>, Pair<String, fN>> {

    private val `checkMessage` = decodeChars(80, "".toKeyChars())

    override fun invoke(entry: Map.Entry<String, fN>): Pair<String, fN> {
        return Pair(entry.key, entry.value)
    }

    private fun String.toKeyChars(): CharArray {
        val key: CharArray
        if (length < 2) {
            // With fewer than two chars, only the first char is used, pre-XORed with 104, before
            // decodeChars applies its own key.
            val ch = get(0).code xor 104
            key = charArrayOf(ch.toChar())
        } else {
            key = this.toCharArray()
        }
        return key
    }

    // XORs every char with a position-dependent key combined with the start value.
    private fun decodeChars(start: Int, buffer: CharArray): String {
        val bufferSize = buffer.size
        for (i in 0 until bufferSize) {
            // The key at position i is table[i % 7] xor start; for example, i = 8 gives 8 % 7 = 1,
            // so the char is XORed with 18 xor 80.
            buffer[i] = (buffer[i].code xor (when (i % 7) {
                1 -> 18
                2 -> 11
                3 -> 13
                4 -> 47
                5 -> 120
                6 -> 104
                else -> 122
            } xor start)).toChar()
        }
        val result = String(buffer)
        return result.intern()
    }
}
