/*
 * Maps a string to whatever PlatformPaths.instance.quoteArgumentFor returns for it. As a function
 * object it can be handed to collection operations. checkMessage is decoded once, at object
 * initialization.
 */
package com.jetbrains.toolbox

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

internal object NameTransform : Lambda<String>(1), Function1<String, String> {

    private val `checkMessage` = decodeChars(119, "".toKeyChars())

    override fun invoke(`type`: String): String {
        return PlatformPaths.instance.quoteArgumentFor(`type`)
    }

    private fun String.toKeyChars(): CharArray {
        val key: CharArray
        if (length < 2) {
            // A one-char input is XORed with 1 before decodeChars runs.
            val ch = get(0).code xor 1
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
            // The key at index i is table[i % 7] xor start; for example, index 0 uses 90 xor 119.
            buffer[i] = (buffer[i].code xor (when (i % 7) {
                1 -> 81
                2 -> 13
                3 -> 41
                4 -> 87
                5 -> 108
                6 -> 1
                else -> 90
            } xor start)).toChar()
        }
        val result = String(buffer)
        return result.intern()
    }
}
