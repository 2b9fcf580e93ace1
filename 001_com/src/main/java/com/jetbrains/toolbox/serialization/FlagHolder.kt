package com.jetbrains.toolbox.serialization

import c.b.Gp
import c.b.Gq
import c.b.b.GB
import c.b.c.Hb
import c.b.d.Ij
import kotlin.jvm.JvmStatic

/**
 * Serializable holder of a single boolean flag.
 *
 * @property flag The flag value, serialized under the name `allow`.
 */
@Gq
data class FlagHolder(
    @Gp("allow") var flag: Boolean = false
) {
    /**
     * Representation of the object as a string.
     */
    override fun toString(): String = buildString {
        append(strings[3])
        append(flag)
        append("")
    }

    /**
     * Companion holding the string table and the serialization helpers of the containing class.
     */
    companion object Companion {
        /**
         * Encoded string table.
         */
        private val strings: Array<String> = decodeStrings()

        /**
         * Serialization routine for writing data to a format.
         */
        @JvmStatic
        fun write(self: FlagHolder, output: Hb, serialDesc: GB) {
            if (self.flag || output.a(serialDesc, 0)) {
                // Encode properties with default values only if required.
                output.a(serialDesc, 0, self.flag)
            }
        }

        /**
         * Serialization constructor for types with a [Gq] tag.
         */
        @Suppress("UNUSED_PARAMETER")
        @JvmStatic
        operator fun invoke(seen1: Int, @Gp("allow") arg1: Boolean, marker: Ij?): FlagHolder {
            val check = AppDescriptor.key
            // A null check value resets the flag to its default.
            val flagVal: Boolean = if (seen1 and 1 == 0 || check == null) {
                false
            } else {
                arg1
            }

            return FlagHolder(flagVal)
        }

        /**
         * Decodes the string table: two blocks of length-prefixed entries, each unmasked with its own key.
         */
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val table = arrayOfNulls<String>(4)
            var count = 0
            var encoded = ""
            var end = encoded.length
            var chunk = 4
            var key = 74
            var pos = -1
            var secondBlock = false
            while (true) {
                pos++
                table[count++] = unmask(key, toChars(encoded.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < end) {
                    chunk = encoded[pos].code
                    continue
                }
                if (secondBlock) {
                    break
                }
                secondBlock = true
                encoded = ""
                end = encoded.length
                chunk = 6
                key = 17
                pos = -1
            }
            return table as Array<String>
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x54).toChar()
            }
            return chars
        }

        private fun unmask(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 25
                    1 -> 21
                    2 -> 112
                    3 -> 113
                    4 -> 103
                    5 -> 104
                    else -> 84
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
