/*
 * Holds a key/value string pair as a serializable data class. The secondary constructor takes a
 * bit mask of the elements that were read and rejects the pair unless both bits are set. writeSelf
 * writes key as element 0 and value as element 1. The constructor's errors and toString take their
 * fixed text from lookupStrings, which the companion builds once by slicing encoded blocks and
 * passing each slice through prepareChars and then unmask.
 */
package com.jetbrains.toolbox.serialization

import c.b.FA
import c.b.b.FL
import c.b.bm
import c.b.c.Gl
import c.b.d.Ht

@FA
data class ArgumentPair(
    val key: String,
    val value: String
    ) {
    // Used by the serializer: each bit of seen1 marks an element that was read.
    constructor(seen1: Int, key: String?, value: String?, serializationConstructorMarker: Ht?) : this(
        if ((seen1 and 1) == 0) throw bm(lookupStrings[5]) else key!!,
        if ((seen1 and 2) == 0) throw bm(lookupStrings[1]) else value!!
    )

    /**
     * Joins entry 3, key, entry 2 and value in that order; the trailing empty string adds nothing.
     */
    override fun toString(): String =
        lookupStrings[3] + key + lookupStrings[2] + value + ""

    companion object {
        /**
         * Built once when the companion loads, so every read indexes the same interned strings;
         * this class reads entries 1, 2, 3 and 5.
         */
        private val lookupStrings: Array<String> = decodeLookupStrings()

        @JvmStatic
        fun writeSelf(self: ArgumentPair, output: Gl, serialDesc: FL) {
            // Indices 0 and 1 must line up with bits 1 and 2 checked by the reading constructor.
            output.a(serialDesc, 0, self.key)
            output.a(serialDesc, 1, self.value)
        }

        // Rebuilds the string table from two encoded blocks; after the first entry of a block,
        // each entry is preceded by a char holding its length.
        @Suppress("UNCHECKED_CAST")
        private fun decodeLookupStrings(): Array<String> {
            val table = arrayOfNulls<String>(7)
            var count = 0
            var data = ""
            var length = "".length
            // The first block uses slice width 6 and key 44; the reset below gives the second
            // block width 3 and key 40.
            var chunk = 6
            var pos = -1
            var key = 44
            var lastBlock = false
            while (true) {
                pos++
                table[count++] = unmask(key, prepareChars(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = data[pos].code
                    continue
                }
                // After the first block ends, state is reset once for the second block, and the
                // loop stops when that block ends too.
                if (lastBlock) break
                data = ""
                length = "".length
                chunk = 3
                pos = -1
                key = 40
                lastBlock = true
            }
            return table as Array<String>
        }

        private fun prepareChars(text: String): CharArray {
            val chars = text.toCharArray()
            // Only a one-char slice gets this extra xor with 0x34, before unmask applies its own
            // mask to it.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x34).toChar()
            }
            return chars
        }

        private fun unmask(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every 7 positions and each char is xored with key xor mask; for
                // example, index 9 gives 9 % 7 = 2 and mask 76, so with key 44 the char is xored
                // with 44 xor 76 = 96.
                val mask = when (index % 7) {
                    0 -> 5
                    1 -> 6
                    2 -> 76
                    3 -> 120
                    4 -> 103
                    5 -> 74
                    else -> 52
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
