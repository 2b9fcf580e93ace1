/*
 * Wraps a required list of names for kotlinx.serialization; the list has no default, so a missing
 * field is an error. The four-argument constructor checks bit 0 of the presence mask and throws
 * MissingFieldException, naming strings[4], when that bit is clear. writeSelf encodes element 0
 * for every instance. The companion builds its string table once, on first use, through the same
 * chunk, prepare and xor steps as ItemList but with its own keys and masks.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox.serialization

import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.SerializationConstructorMarker
import kotlinx.serialization.internal.StringSerializer
import kotlin.jvm.JvmStatic

@Serializable
data class StringList(val names: List<String>) {
    @Deprecated(
        message = "This synthesized declaration should not be used directly",
        replaceWith = ReplaceWith(""),
        level = DeprecationLevel.ERROR
    )
    /**
     * Example: seen1 = 1 returns names, and a null list then throws through !!; seen1 = 0 throws
     * before the primary constructor runs. StringListSerializer passes Int.MAX_VALUE after a
     * sequential read, and that value has bit 0 set.
     */
    constructor(seen1: Int, names: List<String>?, serializationConstructorMarker: SerializationConstructorMarker?) : this(
        if ((seen1 and 1) == 0) throw MissingFieldException(strings[4]) else names!!
    )

    companion object {
        private val strings: Array<String> = decodeStrings()

        @JvmStatic
        fun writeSelf(self: StringList, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            // There is no default check here, so the names element is written even when the list
            // is empty.
            output.encodeSerializableElement(serialDesc, 0, ArrayListSerializer(StringSerializer), self.names)
        }

        // Unpacks the string table: two parts of length-prefixed chunks, each part masked with its own key.
        private fun decodeStrings(): Array<String> {
            // Five slots for both parts combined; more chunks than that would overflow the array.
            val decoded = arrayOfNulls<String>(5)
            var count = 0
            var packed = ""
            var chunkLength = 6
            var position = -1
            var key = 74
            var lastPart = false
            while (true) {
                position++
                decoded[count++] = decrypt(key, prepareChars(packed.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < packed.length) {
                    // The char code right after the chunk gives the length of the next chunk.
                    chunkLength = packed[position].code
                    continue
                }
                if (lastPart) {
                    break
                }
                // The second part begins with length 33 and key 119.
                lastPart = true
                packed = ""
                chunkLength = 33
                position = -1
                key = 119
            }
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        private fun prepareChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                // Only one-character chunks get the extra xor with 0x19.
                chars[0] = (chars[0].code xor 0x19).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // Example: with key 74 at index 0, each char is xored with 74 xor 18 = 88. The
                // pattern repeats every seven characters.
                val mask = when (index % 7) {
                    0 -> 18
                    1 -> 46
                    2 -> 12
                    3 -> 23
                    4 -> 8
                    5 -> 38
                    else -> 25
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
