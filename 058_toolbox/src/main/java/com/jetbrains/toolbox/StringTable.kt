/*
 * Decodes a table of two slots when the object is first loaded and exposes one string through
 * label. Both slots are decoded, but the value assigned last is the one that stays.
 */
package com.jetbrains.toolbox

/**
 * Holds a single string that is decoded when the object is first loaded.
 */
object StringTable {
    private var value: String? = null

    init {
        val parts = decodeParts()
        value = parts[1]
        // parts[0] is assigned last, so it is the value label returns.
        value = parts[0]
    }

    /**
     * The !! makes label throw if the kept slot decoded to null.
     */
    @JvmStatic
    val label: String
        get() = value!!

    /**
     * Chunks are length-prefixed: the first length is fixed, and each later one is read from the
     * character right after the previous chunk.
     */
    private fun decodeParts(): Array<String?> {
        val s = ""
        val parts = arrayOfNulls<String>(2)
        var idx = 0
        val end = "".length
        var b = '?'.code
        var i = -1
        while (true) {
            i++
            parts[idx++] = xorDecode(0x3E, toXorChars(s.substring(i, i + b)))
            i += b
            if (i >= end) {
                break
            }
            b = s[i].code
        }
        return parts
    }

    /**
     * Uses the same position-cycled XOR as the other message tables, with key 0x3E and its own
     * seven mask values.
     */
    private fun xorDecode(key: Int, chars: CharArray): String {
        val m = chars.size
        var i = 0
        while (i < m) {
            val k = when (i % 7) {
                0 -> '\u0073'.code
                1 -> '\u0015'.code
                2 -> '\u0028'.code
                3 -> '\u007B'.code
                4 -> '\u0051'.code
                5 -> '\u0042'.code
                else -> '\u005F'.code
            }
            chars[i] = ((chars[i].code xor key xor k).toChar())
            i++
        }
        return String(chars).intern()
    }

    private fun toXorChars(s: String): CharArray {
        val cs = s.toCharArray()
        if (cs.size < 2) {
            cs[0] = (cs[0].code xor 0x005F).toChar()
        }
        return cs
    }
}
