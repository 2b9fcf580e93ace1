/*
 * Singleton configurer that passes the constant 10000 to fR's a method under the second name in
 * its string table, which is decoded when the object initializes. ConfigureRetryPolicy hands this
 * object to another fR call through obj.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

internal object ConfigureTimeout : (fR) -> Unit {
    // Decoded string table, built when the object is initialized
    private val strings: Array<String> = run {
        val encoded = ""
        val table = Array(2) { "" }
        var index = 0
        var chunkLength = 9
        var offset = -1
        while (true) {
            offset++
            table[index++] = decode(112, mask(encoded.substring(offset, offset + chunkLength)))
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
     * return@run ends the block after the single call, so configure yields Unit.
     */
    fun configure(r: fR) = r.run { a(strings[1], 10000); return@run }

    private fun mask(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x58).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val salt = when (i % 7) {
                0 -> 102
                1 -> 85
                2 -> 107
                3 -> 23
                4 -> 100
                5 -> 125
                else -> 88
            }
            chars[i] = (chars[i].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }
}
