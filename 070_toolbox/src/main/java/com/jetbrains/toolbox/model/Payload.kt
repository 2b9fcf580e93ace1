/*
 * Payload holds a list of Section, an optional EventEnvelope and a name, with value-style
 * toString, hashCode and equals. The companion's write emits the three fields into an open
 * structure, omitting meta when null and name when empty unless the format asks for defaults. The
 * hidden constructor does the reverse: it rebuilds a Payload from a presence bitmask, requiring
 * items and defaulting the other two. Labels and the missing-field name come from a companion
 * string table that init fills when the companion is first used.
 */
@file:OptIn(InternalSerializationApi::class)
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox.model

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.SerializationConstructorMarker

@Serializable
class Payload (val items : MutableList<Section>, val meta : EventEnvelope?, val name : String) {
    override fun toString(): String {
        // The table's labels are interleaved with the three field values. Items and meta are
        // stringified by concatenation, so a null meta appears as "null".
        return strings[6] + items + strings[3] + meta + strings[0] + name + "" }
    override fun hashCode(): Int {
        // Hashes combine with multiplier 31 as (h(items) * 31 + h(meta)) * 31 + h(name), with null
        // counting as 0. For example, hashes 1, null and 2 give (1 * 31 + 0) * 31 + 2 = 963.
        var hashCode_now = items?.hashCode() ?: 0; hashCode_now = hashCode_now * 31; hashCode_now += meta?.hashCode() ?: 0
        hashCode_now = hashCode_now * 31; hashCode_now += name?.hashCode() ?: 0
        return hashCode_now }

    override fun equals(other: Any?): Boolean { if (this === other) return true
        // With the negations removed, this is items == other.items && meta == other.meta && name
        // == other.name, so all three must match.
        if (other !is Payload) return false; return !( !(items == other.items && meta == other.meta) || !(name == other.name)) }

    companion object {
        private val strings: Array<String>;
        private fun xorChars(str: String): CharArray = with(str.toCharArray()) {
            if (this.size < 2) this[0] = (this[0].code xor 100).toChar()
            return@with this
        }

        private fun decryptString(i: Int, chars: CharArray): String {
            for (charIdx in chars.indices) {
                val a1 = chars[charIdx]
                val decryptLoopVar =
                    when (charIdx % 7) {  0 -> 48; 1 -> 5; 2 -> 26; 3 -> 101; 4 -> 85; 5 -> 82; else -> 100; }
                chars[charIdx] = (a1.code xor (i xor decryptLoopVar)).toChar()
            }
            return String(chars).intern()
        }
        @JvmStatic
        fun write(self: Payload, output: CompositeEncoder,serialDesc: SerialDescriptor) {
            // items is always written, using a list serializer built around SectionSerializer for
            // each element.
            output.encodeSerializableElement(serialDesc, 0, ArrayListSerializer(SectionSerializer), self.items)
            // A null meta is left out unless the format requests default values.
            if (self.meta != null || output.shouldEncodeElementDefault(serialDesc, 1)){
                output.encodeNullableSerializableElement(serialDesc, 1, PayloadSerializer2, self.meta)
            }
            // An empty name is treated as the default and left out under the same rule as meta.
            if (self.name != "" || output.shouldEncodeElementDefault(serialDesc, 2)){
                output.encodeStringElement(serialDesc, 2, self.name)
            }
        }
        init {
            // This table has seven slots. The first block starts with length 10 and key 94, and
            // the second with length 4 and key 111.
            val strings_arr = Array(7) { "" }
            var strings_idx = 0
            var index = -1; var prev_decryped_string = ""; var prev_decryped_string_len = "".length
            var decrypt_length = 10
            var key = 94
            var second_block = false
            // the string table is stored in two blocks, each decoded with its own key
            while (true) {
                index++
                strings_arr[strings_idx++] = decryptString(key,
                    xorChars(prev_decryped_string.substring(index, index + decrypt_length)))
                index += decrypt_length
                if (index < prev_decryped_string_len) {
                    decrypt_length = prev_decryped_string[index].code
                } else if (!second_block) {
                    prev_decryped_string = ""; prev_decryped_string_len = prev_decryped_string.length; decrypt_length = 4; index = -1
                    key = 111
                    second_block = true
                } else {
                    break
                }
            }

            strings = strings_arr
        }
    }

    @Deprecated(level = DeprecationLevel.HIDDEN, message = "This synthesized declaration should not be used directly", replaceWith = ReplaceWith(""))
    constructor(seen1 : Int, items: MutableList<Section>?, meta: EventEnvelope?, name: String?, serializationConstructorMarker: SerializationConstructorMarker?) : this(
        if ((seen1 and 1) == 0) throw MissingFieldException(strings[1]) else items!!,
        if ((seen1 and 2) != 0) meta else null,
        if ((seen1 and 4) != 0) name!! else "")
}
