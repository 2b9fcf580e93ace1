/*
 * Builds a ServiceOrdering from an fR. It reads the value under key entry 1 and turns it into an
 * object with JsonHelper.asObject. That key comes from a two-entry table that is decoded when the
 * object is first used.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

object ServiceFactory {
    private val strings: Array<String> = decodeStrings()

    /**
     * The returned ordering keeps the object as its service, and its comparator reads from it.
     */
    fun createFor(r: fR) = ServiceOrdering(JsonHelper.asObject(r.a(strings[1])))

    // Strings are kept XOR-encrypted as length-prefixed chunks
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
        val result = arrayOfNulls<String>(2)
        val pool = ""
        var index = 0
        var length = 8
        var position = -1
        while (true) {
            position++
            result[index++] = decode(85, prepare(pool.substring(position, position + length)))
            position += length
            if (position >= pool.length) {
                break
            }
            length = pool[position].code
        }
        return result as Array<String>
    }

    private fun prepare(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            // Single-char chunks are first XORed with 0x76.
            chars[0] = (chars[0].code xor 0x76).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 65
                1 -> 102
                2 -> 122
                3 -> 66
                4 -> 44
                5 -> 46
                else -> 118
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
