/*
 * Holds a list of AppSettings as a kotlinx-serializable value that is compared and hashed by that
 * list alone. Encoding goes through writeSelf, which writes the list as element 0 using an
 * ArrayListSerializer of ItemSerializer4. Decoding comes back through the hidden constructor,
 * which takes a bit mask of the fields that were read and refuses input that lacks the list. The
 * text for toString and for the missing-field error comes from a table built once in the
 * companion.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppSettings
import com.jetbrains.toolbox.serialization.ItemSerializer4
import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.SerializationConstructorMarker

@Serializable
class ItemList(
        val items: List<AppSettings>) {

    @Deprecated(
        message = "This synthesized declaration should not be used directly",
        replaceWith = ReplaceWith(expression = ""),
        level = DeprecationLevel.HIDDEN
    )
    /**
     * Entry point for the generated deserializer: seen1 carries one bit per decoded field, and
     * requireItems checks it before the primary constructor runs.
     */
    constructor(seen1: Int, items: List<AppSettings>?, serializationConstructorMarker: SerializationConstructorMarker?) : this(requireItems(seen1, items))

    /**
     * Prints the first table entry followed by the list's own string form.
     */
    override fun toString() = "${strings[0]}$items"

    override fun hashCode() = items.hashCode()

    override fun equals(t: Any?) = this === t || t is ItemList && items == t.items

    companion object {
        /**
         * Six entries are filled in table order, first segment then second; only indices 0 and 3
         * are read in this class.
         */
        private val strings: Array<String> = decodeStrings()

        @JvmStatic
        fun writeSelf(self: ItemList, output: CompositeEncoder, pbd: SerialDescriptor) = output.encodeSerializableElement(pbd, 0, ArrayListSerializer(ItemSerializer4), self.items)

        // Fails when the items field was not present in the decoded input.
        private fun requireItems(seen1: Int, items: List<AppSettings>?): List<AppSettings> {
            // Example: seen1 0 throws, while seen1 1, or any odd value, returns items.
            if(seen1 and 1 == 0) {
                throw MissingFieldException(strings[3])
            }
            return items as List<AppSettings>
        }

        // Decodes the encrypted string table: length-prefixed chunks in two segments, each with its own key.
        private fun decodeStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(6)
            var count = 0
            for ((data, firstLength, key) in arrayOf(Triple("", 24, 23), Triple("", 10, 98))) {
                // After the first chunk, one char whose code is the next chunk's length precedes
                // each chunk: with firstLength 24 the first chunk is data[0, 24), data[24] gives
                // the next length n, and the next chunk is data[25, 25 + n).
                var length = firstLength
                var index = -1
                while (true) {
                    index++
                    decoded[count++] = decodeString(key, decodeChars(data.substring(index, index + length)))
                    index += length
                    if (index >= data.length) {
                        break
                    }
                    length = data[index].code
                }
            }
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        private fun decodeChars(s: String) = s.toCharArray().also {
            if(it.size < 2)
            // A one-char chunk has its only char xored with 0x58 before the positional pass in
            // decodeString.
            it[0] = it[0].code.xor(0x0058).toChar()
        }

        private fun decodeString(key: Int, cs: CharArray): String {
            var i2 = 0

            while (cs.size > i2) {
                val c = cs[i2]
                val i7 = when(i2 % 7) {
                    0 -> 94
                    1 -> 76
                    2 -> 105
                    3 -> 100
                    4 -> 126
                    5 -> 85
                    else -> 88
                }
                cs[i2] = (c.code.toInt().xor(key xor i7)).toChar()
                i2++
            }
            return String(cs).intern()
        }
    }
}
