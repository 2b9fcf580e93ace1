/*
 * Holds an ordered list of InstallStep values for kotlinx.serialization, with an empty list as the
 * default. The four-argument constructor rebuilds an instance from a presence mask. writeSelf
 * writes the single element only when the list differs from that default or the encoder asks for
 * defaults. The companion builds a private string table once, when it is first initialized, by
 * passing chunks through prepareChars and then decrypt.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox.serialization

import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.SerializationConstructorMarker
import kotlin.jvm.JvmStatic

@Serializable
data class ItemList(val items: List<InstallStep> = emptyList()) {
    @Deprecated(
        message = "This synthesized declaration should not be used directly",
        replaceWith = ReplaceWith(""),
        level = DeprecationLevel.HIDDEN
    )
    /**
     * Bit 0 of seen1 records whether items was read. When the bit is set, items must be non-null
     * or the !! throws; when it is clear, the default empty list is used. Example: seen1 = 1 keeps
     * the decoded list, and seen1 = 0 gives emptyList().
     */
    constructor(seen1: Int, items: List<InstallStep>?, serializationConstructorMarker: SerializationConstructorMarker?) : this(
        if ((seen1 and 1) != 0) items!! else emptyList()
    )

    companion object {
        private val strings: Array<String> = decodeStrings()

        @JvmStatic
        fun writeSelf(self: ItemList, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            // The comparison with emptyList() is by value, so any empty list skips element 0. An
            // ItemList with no steps writes nothing unless shouldEncodeElementDefault returns true
            // for index 0.
            if (((self.items != emptyList<Any>()) || output.shouldEncodeElementDefault(serialDesc, 0))) {
                // ArrayListSerializer wraps InstallStepSerializer, so the steps are encoded one by
                // one in list order.
                output.encodeSerializableElement(serialDesc, 0, ArrayListSerializer(InstallStepSerializer), self.items)
            }
        }

        // Unpacks the string table: two parts of length-prefixed chunks, each part masked with its own key.
        private fun decodeStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(5)
            var count = 0
            var packed = ""
            var chunkLength = 10
            var position = -1
            // This key masks the first part; the second part switches to key 10.
            var key = 101
            var lastPart = false
            while (true) {
                // position starts at -1, so the first increment lands on index 0. On later passes
                // the increment skips the length character that sits in front of the next chunk.
                position++
                decoded[count++] = decrypt(key, prepareChars(packed.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < packed.length) {
                    // The character right after a chunk gives the next chunk's length as its char
                    // code.
                    chunkLength = packed[position].code
                    continue
                }
                if (lastPart) {
                    break
                }
                // The second part starts with its own length and key, and the next time packed
                // runs out the loop ends.
                lastPart = true
                packed = ""
                chunkLength = 5
                position = -1
                key = 10
            }
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        private fun prepareChars(value: String): CharArray {
            val chars = value.toCharArray()
            // Only a one-character chunk gets an extra xor with 6 before the main masking; longer
            // chunks pass through unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 6).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask cycles every seven characters, and each char is xored with key xor
                // mask. Example: with key 101 at index 0, the char is xored with 101 xor 103 = 2.
                val mask = when (index % 7) {
                    0 -> 103
                    1 -> 127
                    2 -> 127
                    3 -> 126
                    4 -> 105
                    5 -> 17
                    else -> 6
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // intern() returns the pooled String instance, so equal decoded strings share one
            // object.
            return String(chars).intern()
        }
    }
}
