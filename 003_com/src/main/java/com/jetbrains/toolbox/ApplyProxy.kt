/*
 * Edits the fR passed in. It calls g on it with one decoded key, fetches a nested value with a and
 * turns it into an fR through asObjectOrEmpty, then calls g on that with another key. Finally it
 * stores the nested value back under a further key with c. Implementing (fR) -> Unit lets the
 * object be passed wherever such a callback is expected. Every key comes from stringTable, which
 * is filled once in init before apply can run.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

internal object ApplyProxy : (fR) -> Unit {
    override fun invoke(config: fR) {
        apply(config)
    }

    fun apply(config: fR) {
        config.g(stringTable[2])
        val proxyConfig: fR = asObjectOrEmpty(config.a(stringTable[0]))
        proxyConfig.g(stringTable[1])
        // Writing the nested value back with c keeps the change in config whether or not
        // asObjectOrEmpty returned a new instance.
        config.c(stringTable[4], proxyConfig)
    }

    private val stringTable: Array<String>
    /**
     * Only a one-character input gets an extra XOR with a fixed constant. Longer inputs come back
     * as a plain char array, which decodeString then rewrites.
     */
    private fun decodeChars(s: String): CharArray {
        val result = s.toCharArray()
        if (result.size < 2) {
            result[0] = (result[0].code xor 83).toChar()
        }
        return result
    }

    /**
     * Each char is XORed in place with key xor a value picked by its position mod 7, so index 9
     * uses the same value as index 2. The result is interned, so equal decoded strings share one
     * instance.
     */
    private fun decodeString(key: Int, chars: CharArray): String {
        var i = -1
        var k = key
        var j = 0
        while (j < chars.size) {
            i = j % 7
            chars[j] = (chars[j].code xor (k xor (when (i) {
                0 -> 39
                1 -> 42
                2 -> 76
                3 -> 69
                4 -> 81
                5 -> 49
                else -> 83
            }))).toChar()
            j++
        }
        return String(chars).intern()
    }

    // Decodes two packed sources in turn (keys 1 and 82); each further chunk length is the character before it.
    init {
        val arrayOfString = arrayOf("", "", "", "", "")
        var k = 0
        var str1 = ""
        var j = str1.length
        var m = 6
        var n = -1
        var key = 1
        while (true) {
            // The increment skips the length character itself, so the next chunk starts right
            // after it.
            n++
            val str2 = str1.substring(n, n + m)
            // k is never reset between the two passes, so strings from the second source fill the
            // slots after those of the first.
            arrayOfString[k++] = decodeString(key, decodeChars(str2))
            n += m
            if (n < j) {
                m = str1[n].code
                continue
            }
            // The pass keyed 82 is the last one: when its source runs out, the table is complete
            // and the loop ends.
            if (key == 82) break
            str1 = ""
            j = str1.length
            m = 3
            n = -1
            key = 82
        }
        stringTable = arrayOfString
    }
}
