/*
 * Holds two string lists, stop words and ignored words, with value equality. A companion write
 * encodes each list at index 0 or 1, but only when it is non-empty or when output.a returns true
 * for that index. Settings embeds one StopWords and checks it against StopWords() before writing,
 * so that check depends on the equals defined here. decodedStrings is filled once by the companion
 * initializer and supplies the labels for toString.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gq
import c.b.b.GB
import c.b.c.Hb
import c.b.d.Hj
import c.b.d.Il

@Gq
class StopWords(val stopWords: List<String> = emptyList(), val ignoredWords: List<String> = emptyList()) {
    override fun toString(): String =
        decodedStrings[0] + stopWords + decodedStrings[2] + ignoredWords + ""
    /**
     * Hashes as 31 * stopWords + ignoredWords, so instances with equal lists hash equally, as
     * equals requires.
     */
    override fun hashCode(): Int {
        return this.stopWords.hashCode() * 31 + this.ignoredWords.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === (other)) return true
        if (other is StopWords) {
            if (stopWords.equals(other.stopWords) && ignoredWords.equals(other.ignoredWords)) return true
        }
        return false
    }

    companion object {
        @JvmStatic
        fun write(self: StopWords, output: Hb, serialDesc: GB) {
            // An empty stopWords list is left out unless output.a(serialDesc, 0) returns true;
            // both lists are written with the same Hj(Il.b) argument.
            if (self.stopWords != emptyList<String>()
                || output.a(serialDesc, 0)
            ) output.a(
                serialDesc, 0,
                Hj(Il.b), self.stopWords
            )
            // For index 1, an empty ignoredWords is likewise skipped unless output.a(serialDesc,
            // 1) returns true.
            if (self.ignoredWords != emptyList<String>()
                || output.a(serialDesc, 1)
            ) output.a(serialDesc, 1, Hj(Il.b), self.ignoredWords)
        }

        private val decodedStrings: Array<String>

        // Decodes a blob of length-prefixed entries into consecutive slots starting at [start]; returns the next free slot
        private fun Array<String>.decodeWith(start: Int, blob: String, firstLength: Int, step: Int): Int {
            var slot = start
            var numChars = firstLength
            var offset = 0
            while (true) {
                this[slot++] = decode(step, decodeChars(blob.substring(offset, offset + numChars)))
                offset += numChars
                if (offset >= blob.length) return slot
                numChars = blob[offset].code
                offset++
            }
        }

        init {
            val strings = arrayOf("", "", "", "", "", "", "")
            // The second blob's entries continue in the slot returned by the first call.
            strings.decodeWith(strings.decodeWith(0, "", 29, 80), "", 6, 16)
            decodedStrings = strings
        }

        private fun decodeChars(xs: String): CharArray {
            val arr = xs.toCharArray()
            // Only a one-character entry gets this extra XOR with 0x50 before decode.
            if (arr.size < 2) {
                arr[0] = (arr[0].code xor 0x50).toChar()
            }
            return arr
        }

        private fun decode(step: Int, xs: CharArray): String {
            for (ix in xs.indices) {
                val m = when (ix % 7) {
                    0 -> 71
                    1 -> 70
                    2 -> 33
                    3 -> 98
                    4 -> 9
                    5 -> 97
                    else -> 80
                }
                // With step 80, position 0 uses 80 xor 71 = 23.
                xs[ix] = (xs[ix].code xor (step xor m)).toChar()
            }
            return String(xs).intern()
        }
    }
}
