/*
 * Holds a single string value and builds it from a presence bitmask, refusing construction when
 * that value is not marked present. Equality, hashing and the string form depend on the value
 * alone. The companion's writeSelf passes the value to an output as element 0.
 * SettingKeySerializer below calls writeSelf when writing and this bitmask constructor when
 * reading.
 */
package com.jetbrains.toolbox.serialization

import c.b.FA
import c.b.bm
import c.b.b.FL
import c.b.c.Gl
import c.b.d.Ht

@FA
class SettingKey {
    val value: String

    constructor(seen1: Int, value: String?, serializationConstructorMarker: Ht?) {
        // Bit 1 of seen1 marks value as present, and when it is clear bm is thrown before the
        // non-null assertion runs. So seen1 = 0 fails here, while seen1 = 1 with a null value
        // fails at the !! below.
        if ((seen1 and 1) == 0) {
            throw bm(strings[4])
        }
        this.value = value!!
    }

    override fun toString(): String {
        return "${strings[3]}$value"
    }

    override fun hashCode(): Int {
        return value.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        return this === other ||
                other is SettingKey &&
                value == other.value
    }

    companion object {
        // Texts are kept encoded and decoded once when the class is loaded.
        private val strings: Array<String> = run {
            val result = arrayOfNulls<String>(5)
            var index = 0
            // Both blobs fill one shared result array in order, so together they must yield
            // exactly five parts. Each blob's first part has the given length, and its later parts
            // carry their own length.
            for ((blob, firstLength, key) in listOf(Triple("", 6, 83), Triple("", 19, 121))) {
                var offset = 0
                var length = firstLength
                while (true) {
                    result[index++] = decode(key, mask(blob.substring(offset, offset + length)))
                    offset += length
                    if (offset >= blob.length) break
                    // each further part is preceded by its length
                    length = blob[offset++].code
                }
            }
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }

        @JvmStatic
        fun writeSelf(self: SettingKey, output: Gl, serialDesc: FL) {
            output.a(serialDesc, 0, self.value)
        }

        private fun mask(part: String): CharArray {
            val chars = part.toCharArray()
            if (chars.size < 2) {
                // Only one-character parts get this extra xor, and it is applied before the
                // per-position xor in decode.
                chars[0] = (chars[0].code xor 4).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The salt repeats every seven characters and is combined with the part's key. For
                // example, index 8 gives 8 % 7 = 1 and salt 125, so with key 83 that character is
                // xored with 83 xor 125 = 46.
                val salt = when (i % 7) {
                    0 -> 51
                    1 -> 125
                    2 -> 25
                    3 -> 90
                    4 -> 120
                    5 -> 104
                    else -> 4
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
