/*
 * ItemList wraps a list of LaunchSpec values that defaults to empty, with a synthetic constructor
 * for decoding and writeSelf for encoding. The companion decodes a string table once, and toString
 * uses it. writeSelf writes the list with ConfigEntrySerializer for its elements, but skips it
 * when it equals the default and the encoder does not ask for defaults.
 */
package com.jetbrains.toolbox.serialization

import c.b.Serializable
import c.b.b.SerialDescriptor
import c.b.c.CompositeEncoder
import c.b.d.ArrayListSerializer
import c.b.d.SerializationConstructorMarker
import kotlin.jvm.JvmStatic

@Suppress("DEPRECATION_ERROR")
@Serializable
data class ItemList (
    val items: List<LaunchSpec> = emptyList()
){

    /**
     * Bit 1 of seen1 tells whether items was decoded. When the bit is set, items must be non-null;
     * when it is clear, the list falls back to empty, as the primary default does.
     */
    @Deprecated(message = "This synthesized declaration should not be used directly", replaceWith = ReplaceWith(expression = ""), level = DeprecationLevel.ERROR)
    constructor(seen1: Int, items: List<LaunchSpec>?, serializationConstructorMarker: SerializationConstructorMarker?) : this(
        if ((seen1 and 1) != 0) items!! else emptyList()
    )

    override fun toString(): String {
        // The result is a table entry followed by the list's own string form.
        return strings[1] + items + ""
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Strings are kept XOR-encoded and decoded once when the class is initialized.
        private fun decodeStrings(): Array<String> {
            val table = Array(5){""}
            // Of the five slots, the first chunk uses key 3 starting at slot 0, and the second
            // uses key 63 from the returned slot.
            val next = decodeChunk(table, 0, "", 6, 3)
            decodeChunk(table, next, "", 5, 63)
            return table
        }

        // A chunk is a run of segments; after each segment the next char holds the length of the following one.
        private fun decodeChunk(table: Array<String>, start: Int, data: String, firstLength: Int, key: Int): Int {
            var count = start
            var length = firstLength
            var position = -1
            while (true) {
                position++
                table[count++] = decodeString(key, decodeChars(data.substring(position, position + length)))
                position += length
                if (position >= data.length) {
                    return count
                }
                length = data[position].code
            }
        }

        private fun decodeChars(text:String):CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // Only one-char segments get this extra XOR.
                chars[0] = (chars[0].code xor 6).toChar()
            }
            return chars
        }

        private fun decodeString(key:Int,chars:CharArray):String {
            for (index in chars.indices) {
                // The mask is chosen by index mod 7, so index 7 reuses the mask of index 0.
                val mask = when (index % 7) {
                    0 -> 62
                    1 -> 125
                    2 -> 60
                    3 -> 59
                    4 -> 53
                    5 -> 12
                    else -> 6
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

        @JvmStatic
        fun writeSelf(self:ItemList, output:CompositeEncoder, serialDesc:SerialDescriptor){
            // The comparison is by value, so any empty list counts as the default and is left out
            // unless shouldEncodeElementDefault asks for element 0.
            if((self.items != emptyList<LaunchSpec>())||(output.shouldEncodeElementDefault(serialDesc,0))){
                output.encodeSerializableElement(serialDesc, 0, ArrayListSerializer(ConfigEntrySerializer), self.items);
            }
        }
    }
}
