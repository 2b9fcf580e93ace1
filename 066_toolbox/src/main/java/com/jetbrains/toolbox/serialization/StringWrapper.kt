/*
 * Holds one non-null string; equality and hashing depend only on that string. The companion writes
 * the string as element 0 of a structure and keeps its own string table for the toString prefix
 * and for the argument passed to bn.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gq
import c.b.b.GB
import c.b.bn
import c.b.c.Hb
import c.b.d.Ij

@Gq
data class StringWrapper(val value: String) {

    /**
     * The deserializer calls this constructor. If bit 1 of seen1 is clear, bn(strings[4]) is
     * thrown; if it is set, value must be non-null or the !! throws.
     */
    constructor(seen1: Int, value: String?, serializationConstructorMarker: Ij?) : this(
        if ((seen1 and 1) == 0) throw bn(strings[4]) else value!!
    )

    /**
     * The table prefix is placed before value; the trailing empty string adds nothing.
     */
    override fun toString(): String = strings[5] + value + ""

    override fun hashCode(): Int = value.hashCode()

    override fun equals(other: Any?): Boolean = this === other || (other is StringWrapper && value == other.value)

    companion object {

        private val strings: Array<String>

        // Decoded string table; every chunk after the first is prefixed by its length.
        init {
            val decoded = ArrayList<String>(6)
            decryptBlob("", 4, 112, decoded)
            decryptBlob("", 4, 36, decoded)
            strings = decoded.toTypedArray()
        }

        @JvmStatic
        fun write(instance: StringWrapper, output: Hb, serialDesc: GB) {
            // Writes value at element index 0, the only index that
            // StringWrapperSerializer.deserialize accepts.
            output.a(serialDesc, 0, instance.value)
        }

        private fun decryptBlob(blob: String, firstLength: Int, key: Int, out: MutableList<String>) {
            var length = firstLength
            var start = -1
            // Lengths after the first chunk are read from the char just before each chunk; start++
            // steps past that char.
            while (true) {
                start++
                out.add(decryptChunk(key, prepareChunk(blob.substring(start, start + length))))
                start += length
                if (start >= blob.length) {
                    return
                }
                length = blob[start].code
            }
        }

        private fun prepareChunk(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 30).toChar()
            }
            return chars
        }

        private fun decryptChunk(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 22
                    1 -> 111
                    2 -> 92
                    3 -> 7
                    4 -> 87
                    5 -> 1
                    else -> 30
                }
                // The mask repeats every 7 chars and is combined with key, so index 7 reuses the
                // mask of index 0.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

}
