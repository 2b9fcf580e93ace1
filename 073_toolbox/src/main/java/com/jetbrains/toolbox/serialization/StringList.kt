/*
 * StringList holds a required list of strings, with a synthetic constructor for decoding and
 * writeSelf for encoding. The companion decodes a string table once, and both toString and the
 * missing-field error take their text from it. Since there is no default, writeSelf always writes
 * the list.
 */
package com.jetbrains.toolbox.serialization

import c.b.MissingFieldException
import c.b.Serializable
import c.b.b.SerialDescriptor
import c.b.c.CompositeEncoder
import c.b.d.ArrayListSerializer
import c.b.d.SerializationConstructorMarker
import c.b.d.StringSerializer
import kotlin.jvm.JvmStatic

@Suppress("DEPRECATION_ERROR")
@Serializable
data class StringList (
    val items: List<String>
){

    @Deprecated(message = "This synthesized declaration should not be used directly", replaceWith = ReplaceWith(expression = ""), level = DeprecationLevel.ERROR)
    constructor(seen1: Int, items: List<String>?, serializationConstructorMarker: SerializationConstructorMarker?) : this(
        if ((seen1 and 1) == 0) throw MissingFieldException(strings[1]) else items!!
    )

    override fun toString(): String {
        // The result is a table entry followed by the list's string form.
        return strings[3] + items + ""
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Strings are kept XOR-encoded and decoded once when the class is initialized.
        private fun decodeStrings(): Array<String> {
            val table = Array(5){""}
            // The first chunk uses key 4 from slot 0, and the second uses key 92 from the returned
            // slot.
            val next = decodeChunk(table, 0, "", 4, 4)
            decodeChunk(table, next, "", 33, 92)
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
            // Only one-char segments get this extra XOR.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xa).toChar()
            }
            return chars
        }

        private fun decodeString(key:Int,chars:CharArray):String {
            for (index in chars.indices) {
                // The mask is chosen by index mod 7, so index 9 uses the mask of index 2.
                val mask = when (index % 7) {
                    0 -> 98
                    1 -> 34
                    2 -> 7
                    3 -> 39
                    4 -> 95
                    5 -> 65
                    else -> 10
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

        @JvmStatic
        fun writeSelf(self:StringList,output:CompositeEncoder,serialDesc:SerialDescriptor){
            // Element 0 is written unconditionally, even when the list is empty.
            output.encodeSerializableElement(serialDesc, 0, ArrayListSerializer(StringSerializer), self.items);
        }
    }
}
