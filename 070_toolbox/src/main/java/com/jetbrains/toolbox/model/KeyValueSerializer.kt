/*
 * Converts KeyValue to and from a two-element structure of strings through kotlinx.serialization.
 * serialize opens a structure on the encoder and lets KeyValue.write emit the fields, then closes
 * it. deserialize reads the two elements either in fixed order or by index, records which ones
 * arrived in a bitmask, and passes that mask to KeyValue's mask-taking constructor. The
 * descriptor's names come from a private string table that the init block fills first, so the
 * table must exist before the descriptor is built.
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
object KeyValueSerializer : GeneratedSerializer<KeyValue> {
    override val descriptor: SerialDescriptor
    private val strings: Array<String>;

    private fun xorChars(str: String): CharArray = with(str.toCharArray()) {
        // Only a one-character segment gets this extra xor with 124. A longer segment comes back
        // as its plain char array, unchanged.
        if (this.size < 2) this[0] = (this[0].code xor 124).toChar()
        return@with this
    }
    private fun decryptString(i: Int, chars: CharArray): String {
        for (charIdx in chars.indices) {
            val a1 = chars[charIdx]
            // The mask cycles every seven positions, and each character is xored with i xor that
            // value. For example, with i = 100 at charIdx 8, 8 % 7 = 1, so the mask is 100 xor 54
            // = 82.
            val decryptLoopVar = when (charIdx % 7) { 0 -> 28; 1 -> 54; 2 -> 60; 3 -> 69; 4 -> 95; 5 -> 21; else -> 124 }
            chars[charIdx] = (a1.code xor (i xor decryptLoopVar)).toChar()
        }
        // Interning makes equal decoded names share one String instance.
        return String(chars).intern()
    }
    override fun childSerializers(): Array<KSerializer<*>> {
        // The order must match the descriptor's elements: one string serializer for element 0 and
        // one for element 1.
        return arrayOf(StringSerializer, StringSerializer)
    }
    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }

    override fun serialize(encoder: Encoder, value: KeyValue) = with(encoder.beginStructure(descriptor)) {
        KeyValue.write(value, this, descriptor)
        // The structure is closed only after write has emitted every field it chooses to.
        this.endStructure(descriptor)
    }


    override fun deserialize(decoder: Decoder): KeyValue {
        var seen = 0
        var string: String? = null
        var string1: String? = null
        with(decoder.beginStructure(descriptor)) {
            // When the format promises all elements in declaration order, both are read directly.
            // seen is set to Int.MAX_VALUE so every presence bit counts as set.
            if (this.decodeSequentially()) {
                string = this.decodeStringElement(descriptor, 0)
                string1 = this.decodeStringElement(descriptor, 1)
                seen = Int.MAX_VALUE
            } else {
                while (true) {
                    val b1: Int = this.decodeElementIndex(descriptor)
                    // -1 is the decoder's end-of-structure signal, which ends the loop.
                    if (-1 == b1) {
                        break
                    } else if (0 == b1) {
                        string = this.decodeStringElement(descriptor, 0)
                        // Element 0 sets bit 1 and element 1 sets bit 2. The constructor reads
                        // these bits to tell which fields were present.
                        seen = seen or 1
                    } else if (1 == b1) {
                        string1 = this.decodeStringElement(descriptor, 1)
                        seen = seen or 2
                    } else {
                        // Any index other than 0 or 1 is rejected instead of being skipped.
                        throw UnknownFieldException(b1)
                    }
                }
            }
            this.endStructure(descriptor)
        }
        // The trailing null fills the serialization-constructor marker parameter.
        return KeyValue(seen, string, string1,null)
    }


    init {
        // There are six slots, filled in order by strings_idx across both blocks.
        val strings_arr = Array(6) { "" }
        var strings_idx = 0
        var index = -1; var prev_decryped_string = ""; var prev_decryped_string_len = "".length
        var decrypt_length = 5
        var key = 100
        var second_block = false
        // the string table is stored in two blocks, each decoded with its own key
        while (true) {
            // Each pass skips one character, takes decrypt_length characters, decodes them with
            // the current key, and then reads the character after the segment as the next length.
            // When the first block runs out, the loop restarts on the second block with length 4
            // and key 101. Running out a second time ends the loop.
            index++
            strings_arr[strings_idx++] = decryptString(key,
                xorChars(prev_decryped_string.substring(index, index + decrypt_length)))
            index += decrypt_length
            if (index < prev_decryped_string_len) {
                decrypt_length = prev_decryped_string[index].code
            } else if (!second_block) {
                prev_decryped_string = ""; prev_decryped_string_len = prev_decryped_string.length; decrypt_length = 4; index = -1
                key = 101
                second_block = true
            } else {
                break
            }
        }

        strings = strings_arr
        // strings[1] is the serial name and 2 is the element count. strings[3] and strings[4] name
        // elements 0 and 1, and false marks both as non-optional.
        val map_descriptor =   PluginGeneratedSerialDescriptor(strings[1], this, 2);
        map_descriptor.addElement(strings[3], false); map_descriptor.addElement(strings[4], false)
        descriptor = map_descriptor

    }
}
