/*
 * Holds one Settings2 value and supports kotlinx serialization through a decoding constructor and
 * a static writeSelf. HolderSerializer.deserialize builds instances through the three-argument
 * constructor and passes it a bitmask of the elements it read. HolderSerializer.serialize calls
 * writeSelf between beginStructure and endStructure. The companion's init fills a five-entry
 * string table using prepare and decode, then creates the HolderCompanion instance.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox.model

import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.SerializationConstructorMarker

@Serializable
class Holder {
    /**
     * This is the only element of the serialized form, and writeSelf writes it at index 0.
     */
    private val settings: Settings2

    constructor(settings: Settings2) {
        this.settings = settings
    }

    /**
     * Bit 0 of seen1 records whether element 0 was read, and a clear bit throws
     * MissingFieldException instead of leaving settings unset. For example, passing 1 or
     * Int.MAX_VALUE takes the else branch, while 0 throws.
     */
    constructor(seen1: Int, settings: Settings2?, serializationConstructorMarker: SerializationConstructorMarker?) {
        if ((seen1 and 1) == 0) {
            throw MissingFieldException(stringTable[4])
        } else {
            // The bit only says the element was decoded, so a set bit with a null settings still
            // fails, through the non-null assertion.
            this.settings = settings!!
        }
    }

    companion object {
        private val stringTable: Array<String>

        @JvmField
        val companion: HolderCompanion

        /**
         * The caller owns the beginStructure and endStructure calls around this element write.
         */
        @JvmStatic
        fun writeSelf(holder: Holder, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            output.encodeSerializableElement(serialDesc, 0, SettingsSerializer2, holder.settings)
        }

        init {
            // Decodes two segments of length-prefixed chunks into the string table
            val array = arrayOfNulls<String>(5)
            var i = 0
            var s = ""
            var strLen = s.length
            var ch: Char = '\u0006'
            // Position starts at -1 because each pass first steps past the length character and
            // then takes the chunk.
            var position = -1
            var shift = 118
            var secondPart = false
            while (true) {
                position++
                array[i++] = decode(shift, prepare(s.substring(position, position + ch.code)))
                // After the chunk, position points at the next length character, if there is one.
                position += ch.code
                if (position < strLen) {
                    ch = s[position]
                    continue
                }
                if (secondPart) {
                    break
                }
                // When the first segment runs out, the loop switches once to a second segment with
                // its own first length and shift. The secondPart flag then stops the loop when
                // that segment ends.
                s = ""
                strLen = s.length
                ch = '\t'
                position = -1
                shift = 51
                secondPart = true
            }
            // The cast relies on the two segments having filled every one of the five slots.
            stringTable = array as Array<String>
            companion = HolderCompanion(null)
        }

        private fun prepare(chunk: String): CharArray {
            val strChars = chunk.toCharArray()
            // A chunk shorter than two characters gets an extra XOR on its single character before
            // decode.
            if (strChars.size < 2) {
                strChars[0] = (strChars[0].code xor 0xa).toChar()
            }
            return strChars
        }

        /**
         * Each character is XORed with shift xor a value chosen by its index modulo 7, so the mask
         * repeats every seven characters. For example, index 8 gives 8 % 7 = 1, so the mask is
         * shift xor 121.
         */
        private fun decode(shift: Int, strChars: CharArray): String {
            for (index in strChars.indices) {
                val xorValue = when (index % 7) {
                    0 -> 105
                    1 -> 121
                    2 -> 29
                    3 -> 33
                    4 -> 4
                    5 -> 120
                    else -> 10
                }
                strChars[index] = (strChars[index].code xor (shift xor xorValue)).toChar()
            }
            return String(strChars).intern()
        }
    }
}
