/*
 * Serializes ShowLogFileAction as a structure with one required element at index 0 that holds a
 * nullable String. The descriptor and element names come from a five-entry strings table filled at
 * object initialization. deserialize tracks which elements it read in a bit mask and builds
 * ShowLogFileAction from that mask and the decoded value. serialize wraps
 * ShowLogFileAction.writeSelf in beginStructure and endStructure, so the type writes its own
 * field.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

object NullableStringHolderSerializer : GeneratedSerializer<ShowLogFileAction> {
    // Strings are kept encoded; every chunk after the first is preceded by its length.
    @Suppress("UNCHECKED_CAST")
    private val strings: Array<String> = arrayOfNulls<String>(5).also {
        // The first run begins with a 7-character chunk; the second continues from the returned
        // slot with its own key.
        val count = unpack(it, 0, "", 7, 116)
        unpack(it, count, "", 5, 68)
    } as Array<String>

    /**
     * The false passed to addElement marks index 0 as required, unlike an optional element.
     */
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor(strings[2], this, 1).apply { addElement(strings[3], false) }


    override fun childSerializers(): Array<KSerializer<*>> {
        // StringSerializer.nullable lets element 0 carry null as well as a string.
        return arrayOf(StringSerializer.nullable)
    }


    override fun deserialize(decoder: Decoder): ShowLogFileAction {
        val strings = ConfigReader.descriptors
        val serialDesc = descriptor
        var local2 = 0
        var local3: String? = null
        var input = decoder.beginStructure(serialDesc)
        // The sequential path reads element 0 with no previous value and sets every mask bit. It
        // returns here only when ConfigReader.descriptors is null.
        if (input.decodeSequentially()) {
            local3 = input.decodeNullableSerializableElement(serialDesc, 0, StringSerializer)
            local2 = 0x7fffffff
            if (strings == null) {
                input.endStructure(serialDesc)
                return ShowLogFileAction(local2, local3, null)
            }
        }
        var loop = true
        while (loop) {
            var control = input.decodeElementIndex(serialDesc)
            when (control) {
                0 -> {
                    // The value decoded so far is passed as the previous value, so a repeated
                    // index 0 is decoded with the earlier result available.
                    local3 = input.decodeNullableSerializableElement(serialDesc, 0, StringSerializer, local3)
                    local2 = local2 or 1
                    // When ConfigReader.descriptors is non-null, the loop stops after the first
                    // element without waiting for -1.
                    if (strings != null) loop = false
                }

                -1 -> loop = false

                else -> throw UnknownFieldException(control)
            }
        }
        input.endStructure(serialDesc)
        return ShowLogFileAction(local2, local3, null)
    }

    override fun serialize(encoder: Encoder, value: ShowLogFileAction) {
        val serialDesc = descriptor
        val output = encoder.beginStructure(serialDesc)
        ShowLogFileAction.writeSelf(value, output, serialDesc)
        output.endStructure(serialDesc)
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> {
         return super.typeParametersSerializers()
    }

    /**
     * Walks data as length-prefixed chunks: a first chunk of firstLength chars, then chunks whose
     * length is the char code before them. Each chunk is stored starting at start, and the next
     * unused index is returned.
     */
    private fun unpack(target: Array<String?>, start: Int, data: String, firstLength: Int, key: Int): Int {
        var count = start
        var length = firstLength
        var offset = -1
        while (true) {
            offset++
            target[count++] = unmask(key, toMaskedChars(data.substring(offset, offset + length)))
            offset += length
            if (offset >= data.length) return count
            length = data[offset].code
        }
    }

    /**
     * A chunk of a single character gets an extra XOR with 0x34 before unmask; longer chunks are
     * passed through unchanged.
     */
    private fun toMaskedChars(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x34).toChar()
        }
        return chars
    }

    /**
     * Each character is XORed with key xor salt, where the salt cycles every 7 indices. For key
     * 116 at index 1, 116 xor 122 gives 14.
     */
    private fun unmask(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val salt = when (index % 7) {
                0 -> 9
                1 -> 122
                2 -> 69
                3 -> 68
                4 -> 30
                5 -> 87
                else -> 52
            }
            chars[index] = (chars[index].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }
}
