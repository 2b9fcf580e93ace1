package com.jetbrains.toolbox

/**
 * Decodes three strings at load time with the same length-prefixed chunk scheme as
 * PreferenceStorage, but with its own constants. The first chunk is 47 chars long, and the decode
 * key is 85.
 */
internal object PrefixStrings {
    internal val strings: Array<String>

    init {
        val ss = kotlin.arrayOfNulls<String>(3)
        var ssIndex = 0
        val s = ""
        var k = 47
        var sIndex = -1
        val sMax = s.length
        while (true) {
            sIndex++

            val encoded: String = s.substring(sIndex, sIndex + k)
            val decoded: String = decodeString(85, toXorChars(encoded))
            ss[ssIndex++] = decoded
            sIndex += k
            if (sIndex >= sMax) break

            // The next chunk's length is read from the char that follows the current chunk.
            k = s[sIndex].code
        }
        strings = ss as Array<String>
    }

    private fun toXorChars(s: String): CharArray {
        val res: CharArray = s.toCharArray()
        // Only one-char chunks get their first char XORed with 63.
        if (res.size < 2) {
            val x = res[0]
            val y = 63 xor x.code
            res[0] = y.toChar()
        }
        return res
    }

    private fun decodeString(k: Int, a: CharArray): String {
        // Decode in-place.
        a.forEachIndexed { it, char ->
            val d : Int = when (it % 7) {
                0 -> 54
                1 -> 93
                2 -> 112
                3 -> 65
                4 -> 114
                5 -> 2
                else -> 63
            }
            // The position-dependent value repeats every 7 chars.
            a[it] = ((k xor d) xor char.code).toChar()
        }
        // Intern the result.
        val s = String(a)
        return s.intern()
    }

}
