/*
 * Converts ProviderInfo to and from a three-element structure of strings. serialize opens a
 * structure and lets ProviderInfo.writeSelf emit the fields, then closes it. deserialize reads
 * elements in fixed order or by index, ORs a presence bit into seen for each element, and hands
 * the mask and the possibly null strings to ProviderInfo's mask-taking constructor. The init block
 * builds the string table before the descriptor that uses its names.
 */
@file:OptIn(InternalSerializationApi::class)
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox.model

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

@Deprecated(level = DeprecationLevel.HIDDEN, message = "This synthesized declaration should not be used directly", replaceWith = ReplaceWith(""))
object ProviderInfoSerializer : GeneratedSerializer<ProviderInfo> {
    override val descriptor: SerialDescriptor
    private val strings: Array<String>;

    private fun xorChars(str: String): CharArray = with(str.toCharArray()) {
        if (this.size < 2) this[0] = (this[0].code xor 41).toChar()
        return@with this
    }
    private fun decryptString(i: Int, chars: CharArray): String {
        for (charIdx in chars.indices) {
            val a1 = chars[charIdx]
            // Here the seven-position mask cycle uses different constants. For example, at charIdx
            // 0 with key 38, the mask is 38 xor 88 = 126.
            val decryptLoopVar = when (charIdx % 7) { 0 -> 88; 1 -> 4; 2 -> 11; 3 -> 73; 4 -> 21; 5 -> 17; else -> 41; }
            chars[charIdx] = (a1.code xor (i xor decryptLoopVar)).toChar()
        }
        return String(chars).intern()
    }
    override fun childSerializers(): Array<KSerializer<*>> {
        // One string serializer per element, in descriptor order 0, 1, 2.
        return arrayOf(StringSerializer, StringSerializer, StringSerializer)
    }
    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }

    override fun serialize(encoder: Encoder, value: ProviderInfo) = with(encoder.beginStructure(descriptor)) {
        // The structure is closed only after writeSelf has finished.
        ProviderInfo.writeSelf(value, this, descriptor)
        this.endStructure(descriptor)
    }


    override fun deserialize(decoder: Decoder): ProviderInfo {
        var seen = 0
        var string: String? = null
        var string1: String? = null
        var string2: String? = null
        with(decoder.beginStructure(descriptor)) {
            if (this.decodeSequentially()) {
                string = this.decodeStringElement(descriptor, 0)
                string1 = this.decodeStringElement(descriptor, 1)
                string2 = this.decodeStringElement(descriptor, 2)
                // In the sequential path all three are read, and Int.MAX_VALUE marks every element
                // as present.
                seen = Int.MAX_VALUE
            } else {
                while (true) {
                    val b1: Int = this.decodeElementIndex(descriptor)
                    if (-1 == b1) {
                        break
                    } else if (0 == b1) {
                        string = this.decodeStringElement(descriptor, 0)
                        seen = seen or 1
                    } else if (1 == b1) {
                        string1 = this.decodeStringElement(descriptor, 1)
                        seen = seen or 2
                    } else {
                        // Index 2 is the last known element, and any other unmatched index throws.
                        if (2 != b1) throw UnknownFieldException(b1)
                        string2 = this.decodeStringElement(descriptor, 2)
                        // Elements 0, 1 and 2 set bits 1, 2 and 4 respectively.
                        seen = seen or 4
                    }
                }
            }
            this.endStructure(descriptor)
        }
        // Strings that never arrived stay null here, and the bitmask tells the constructor which
        // ones those are.
        return ProviderInfo(seen, string, string1, string2, null)
    }


    init {
        // This table has seven slots. The first block starts with length 4 and key 38, and the
        // second with length 26 and key 43.
        val strings_arr = Array(7) { "" }
        var strings_idx = 0
        var index = -1; var prev_decryped_string = ""; var prev_decryped_string_len = "".length
        var decrypt_length = 4
        var key = 38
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
                prev_decryped_string = ""; prev_decryped_string_len = prev_decryped_string.length; decrypt_length = 26; index = -1
                key = 43
                second_block = true
            } else {
                break
            }
        }

        strings = strings_arr
        // strings[5] is the serial name for 3 elements. Element 0 is required, while elements 1
        // and 2 are flagged optional (true), so a format may omit them.
        val map_descriptor =   PluginGeneratedSerialDescriptor(strings[5], this, 3)
        map_descriptor.addElement(strings[2], false); map_descriptor.addElement(strings[0], true); map_descriptor.addElement(strings[3], true)
        descriptor = map_descriptor

    }
}
