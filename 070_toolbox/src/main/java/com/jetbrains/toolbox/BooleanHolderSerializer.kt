/*
 * Serializes GetSettingsAction as a structure with one optional Boolean element at index 0. The
 * descriptor takes its names from the strings table, which is built once when the object
 * initializes. deserialize records which elements it read in an int mask and passes that mask with
 * the value to the GetSettingsAction constructor. serialize leaves all field writing to
 * GetSettingsAction.writeSelf. The private unpack, toMaskedChars and unmask helpers only fill the
 * strings table, so they finish before descriptor is created.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.BooleanSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

object BooleanHolderSerializer : GeneratedSerializer<GetSettingsAction> {
    // Strings are kept encoded; every chunk after the first is preceded by its length.
    @Suppress("UNCHECKED_CAST")
    private val strings: Array<String> = arrayOfNulls<String>(5).also {
        // The second unpack call starts at the slot the first one returned, so the two chunk runs
        // fill the five-slot array one after the other.
        val count = unpack(it, 0, "", 7, 125)
        unpack(it, count, "", 5, 87)
    } as Array<String>

    /**
     * The descriptor holds one element, and addElement's true marks index 0 as optional, so input
     * may leave it out.
     */
    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor(strings[4], this, 1).apply { addElement(strings[2], true) }


    /**
     * The order of this array must match the descriptor's element indices, so BooleanSerializer
     * serves index 0.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(BooleanSerializer)
    }


    override fun deserialize(decoder: Decoder): GetSettingsAction {
        val strings = ConfigReader.descriptors
        val serialDesc = descriptor
        var local2 = 0
        var local3 = false
        var input = decoder.beginStructure(serialDesc)
        // In sequential mode element 0 is read directly and every mask bit (0x7fffffff) is set to
        // report all fields present. The early return happens only when ConfigReader.descriptors
        // is null; otherwise control falls into the index loop below.
        if (input.decodeSequentially()) {
            local3 = input.decodeBooleanElement(serialDesc, 0)
            local2 = 0x7fffffff
            if (strings == null) {
                input.endStructure(serialDesc)
                return GetSettingsAction(local2, local3, null)
            }
        }
        var loop = true
        while (loop) {
            var control = input.decodeElementIndex(serialDesc)
            // decodeElementIndex returns -1 once the structure has no more elements, and any index
            // other than 0 raises UnknownFieldException.
            when (control) {
                0 -> {
                    local3 = input.decodeBooleanElement(serialDesc, 0)
                    // Bit 1 records that element 0 was read, for the constructor's mask argument.
                    local2 = local2 or 1
                    if (strings != null) loop = false
                }

                -1 -> loop = false

                else -> throw UnknownFieldException(control)
            }
        }
        input.endStructure(serialDesc)
        return GetSettingsAction(local2, local3, null)
    }

    override fun serialize(encoder: Encoder, value: GetSettingsAction) {
        val serialDesc = descriptor
        val output = encoder.beginStructure(serialDesc)
        GetSettingsAction.writeSelf(value, output, serialDesc)
        output.endStructure(serialDesc)
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> {
         return super.typeParametersSerializers()
    }

    /**
     * Splits data into chunks: the first is firstLength characters long, and each later chunk's
     * length is the char code just before it. Each chunk is unmasked into target, and the function
     * returns the next free slot.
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

    private fun toMaskedChars(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x74).toChar()
        }
        return chars
    }

    /**
     * XORs each character with key xor a salt that repeats every seven positions. For key 125 at
     * index 0 the mask is 125 xor 50 = 79. Interning makes equal results share one String
     * instance.
     */
    private fun unmask(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val salt = when (index % 7) {
                0 -> 50
                1 -> 21
                2 -> 83
                3 -> 114
                4 -> 29
                5 -> 14
                else -> 116
            }
            chars[index] = (chars[index].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }
}
