/*
 * Holds a stop-word set and a list of product pages, and writes each field only when it differs
 * from its constructor default. SettingsSerializer.serialize calls the companion's write with
 * field indices 0 and 1. Those indices must match the element order of that serializer's
 * descriptor and the indices its deserialize handles. A companion initializer fills decodedStrings
 * once, and toString takes its labels from that array.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gp
import c.b.Gq
import c.b.b.GB
import c.b.c.Hb
import c.b.d.Hj

@Gq
class Settings(
    @Gp("stop_words")
    val stopWords: StopWords = StopWords(),
    val entries: List<ProductPage> = emptyList()
) {
    /**
     * Joins the labels in decodedStrings slots 6 and 2 with the two field values, using each
     * field's own toString.
     */
    override fun toString(): String =
        decodedStrings[6] + stopWords + decodedStrings[2] + entries + ""
    /**
     * Hashes as 31 * stopWords + entries, so any two instances that equals accepts give the same
     * hash.
     */
    override fun hashCode(): Int {
        return this.stopWords.hashCode() * 31 + this.entries.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === (other)) return true
        if (other is Settings) {
            if (stopWords.equals(other.stopWords) && entries.equals(other.entries)) return true
        }
        return false
    }

    companion object {
        @JvmStatic
        fun write(self: Settings, output: Hb, serialDesc: GB) {
            // Index 0 is written when stopWords differs from a fresh StopWords(), compared through
            // StopWords.equals, or when output.a(serialDesc, 0) returns true. Otherwise it is left
            // out, and SettingsSerializer.deserialize rebuilds the same default.
            if (self.stopWords != StopWords()
                || output.a(serialDesc, 0)
            ) output.a(serialDesc, 0, PairListSerializer2, self.stopWords)
            // Same rule for index 1: an empty entries list is left out unless output.a(serialDesc,
            // 1) returns true.
            if (self.entries != emptyList<ProductPage>()
                || output.a(serialDesc, 1)
            ) output.a(
                serialDesc,
                1,
                Hj(
                    RecordSerializer
                ), self.entries
            )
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
            // The inner call returns the slot just after its last entry, so the outer call goes on
            // filling from there instead of overwriting.
            strings.decodeWith(strings.decodeWith(0, "", 9, 43), "", 4, 44)
            decodedStrings = strings
        }

        private fun decodeChars(xs: String): CharArray {
            val arr = xs.toCharArray()
            // Only a one-character entry gets this extra XOR with 1 before decode runs.
            if (arr.size < 2) {
                arr[0] = (arr[0].code xor 1).toChar()
            }
            return arr
        }

        private fun decode(step: Int, xs: CharArray): String {
            for (ix in xs.indices) {
                val m = when (ix % 7) {
                    0 -> 58
                    1 -> 90
                    2 -> 115
                    3 -> 87
                    4 -> 50
                    5 -> 124
                    else -> 1
                }
                // Each char is XORed with step xor a value chosen by its position mod 7. For
                // example, with step 43, position 0 uses 43 xor 58 = 17.
                xs[ix] = (xs[ix].code xor (step xor m)).toChar()
            }
            // intern returns the canonical pooled instance of the resulting text.
            return String(xs).intern()
        }
    }
}
