/*
 * Singleton configurer that passes ConfigureTimeout, wrapped by obj, to fR's a method. It is filed
 * under the first name in a string table decoded once when the object initializes.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

internal object ConfigureRetryPolicy : (fR) -> Unit {
    // Decoded string table, built when the object is initialized
    private val strings: Array<String> = run {
        val encoded = ""
        val table = Array(2) { "" }
        var index = 0
        var chunkLength = 14
        var offset = -1
        while (true) {
            offset++
            table[index++] = decode(56, mask(encoded.substring(offset, offset + chunkLength)))
            offset += chunkLength
            if (offset >= encoded.length) break
            chunkLength = encoded[offset].code
        }
        table
    }

    override fun invoke(r: fR) {
        configure(r)
    }

    /**
     * The trailing Unit makes run, and so configure, return Unit whatever a returns.
     */
    fun configure(r: fR) = r.run {
        a(strings[0], obj(ConfigureTimeout))
        Unit
    }

    private fun mask(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 3).toChar()
        }
        return chars
    }

    /**
     * With key 56, the char at index 1 is XORed with 56 xor 22 = 46, and the salt cycle repeats
     * every seven chars.
     */
    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val salt = when (i % 7) {
                0 -> 33
                1 -> 22
                2 -> 57
                3 -> 80
                4 -> 105
                5 -> 61
                else -> 3
            }
            chars[i] = (chars[i].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }
}
