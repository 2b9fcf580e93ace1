/*
 * Encodes the Theme enum as its ordinal and decodes an ordinal back to the matching constant. The
 * descriptor is an enum descriptor with two named entries, whose names come from a string table
 * that init fills first.
 */
@file:OptIn(InternalSerializationApi::class)
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox.model

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.EnumDescriptor
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@Deprecated(level = DeprecationLevel.HIDDEN, message = "This synthesized declaration should not be used directly", replaceWith = ReplaceWith(""))
object ThemeSerializer : GeneratedSerializer<Theme> {
    override val descriptor: SerialDescriptor
    private val strings: Array<String>;

    private fun xorChars(str: String): CharArray = with(str.toCharArray()) {
        if (this.size < 2) this[0] = (this[0].code xor 18).toChar()
        return@with this
    }
    private fun decryptString(i: Int, chars: CharArray): String {
        for (charIdx in chars.indices) {
            val a1 = chars[charIdx]
            val decryptLoopVar = when (charIdx % 7) { 0 -> 92; 1 -> 31; 2 -> 119; 3 -> 43; 4 -> 29; 5 -> 46; else -> 18; }
            chars[charIdx] = (a1.code xor (i xor decryptLoopVar)).toChar()
        }
        return String(chars).intern()
    }
    override fun childSerializers(): Array<KSerializer<*>> {
        // An enum has no child elements, so no child serializers are listed.
        return arrayOf()
    }
    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }

    override fun serialize(encoder: Encoder, value: Theme) {
        // Only the ordinal is written, so reordering Theme's constants changes what is encoded and
        // how existing data is read.
        encoder.encodeEnum(descriptor, value.ordinal)
    }


    /**
     * The decoded index selects from values(), so the descriptor's entry order must match the
     * declaration order. An index outside that range throws from get.
     */
    override fun deserialize(decoder: Decoder): Theme = Theme.values().get(decoder.decodeEnum(descriptor))

    init {
        // This table has six slots. The first block starts with length 4 and key 51, and the
        // second with length 7 and key 103.
        val strings_arr = Array(6) { "" }
        var strings_idx = 0
        var index = -1; var prev_decryped_string = ""; var prev_decryped_string_len = "".length
        var decrypt_length = 4
        var key = 51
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
                prev_decryped_string = ""; prev_decryped_string_len = prev_decryped_string.length; decrypt_length = 7; index = -1
                key = 103
                second_block = true
            } else {
                break
            }
        }

        strings = strings_arr
        val serializeString =   EnumDescriptor(strings[5], 2) as PluginGeneratedSerialDescriptor
        // The order of addElement calls sets each entry's index. strings[1] becomes entry 0 and
        // strings[0] becomes entry 1, matching ordinals 0 and 1.
        serializeString.addElement(strings[1], false); serializeString.addElement(strings[0], false)
        descriptor = serializeString

    }
}
