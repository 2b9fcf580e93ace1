/*
 * Reads and writes SaveSettings as a structure with a single required element holding an
 * AppSettings value, whose encoding is delegated to RecordSerializer2. The serial name and element
 * name come from a string table unpacked at initialization, before the descriptor is built.
 * Writing goes through SaveSettings.writeSelf. Reading records in seen1 whether the element
 * arrived and hands that mask, along with the value, to the SaveSettings constructor.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@Suppress("unused")
@OptIn(InternalSerializationApi::class)
object ResultSerializer : GeneratedSerializer<SaveSettings> {
    private val strings: Array<String> = unpackStrings()

    /**
     * One element, named by entry 4; false marks it required.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[0], this, 1).also {
            it.addElement(strings[4], false)
        }

    override fun serialize(encoder: Encoder, value: SaveSettings) {
        val composite = encoder.beginStructure(descriptor)
        SaveSettings.writeSelf(value, composite, descriptor)
        composite.endStructure(descriptor)
    }
    override fun deserialize(decoder: Decoder): SaveSettings {
        // Becomes 1 once element 0 is read; if the input lacks it, the constructor receives 0.
        var seen1 = 0
        var element0: AppSettings? = null
        val composite: CompositeDecoder = decoder.beginStructure(descriptor)
        // Sequential input reads the single element directly and marks all bits present.
        if (composite.decodeSequentially()) {
            element0 = composite.decodeSerializableElement(descriptor, 0, RecordSerializer2)
            seen1 = Int.MAX_VALUE
        } else {
            var proceed = true
            while (proceed) {
                when (val index = composite.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> proceed = false
                    0 -> {
                        // Passing element0 as the previous value lets a repeated key be decoded
                        // with the earlier value available.
                        element0 = composite.decodeSerializableElement(descriptor, 0, RecordSerializer2, element0)
                        seen1 = seen1 or 1
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        composite.endStructure(descriptor)
        return SaveSettings(seen1, element0, null)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        // A single entry, matching element 0 of the descriptor.
        return arrayOf<KSerializer<*>>(RecordSerializer2)
    }

    // Strings are stored in two masked segments, each a run of chunks led by their length
    private fun unpackStrings(): Array<String> {
        val out = arrayOfNulls<String>(5)
        var count = 0
        // Segment one starts with a 12-char chunk under key 50 and segment two with a 7-char chunk
        // under key 122; together they fill the five slots.
        for ((packed, firstLength, key) in listOf(Triple("", 12, 50), Triple("", 7, 122))) {
            var length = firstLength
            var pos = 0
            while (true) {
                out[count++] = unmask(key, packed.substring(pos, pos + length))
                pos += length
                if (pos >= packed.length) break
                // The char after a chunk holds the next chunk's length as its code, and pos then
                // skips past it.
                length = packed[pos].code
                pos++
            }
        }
        @Suppress("UNCHECKED_CAST")
        return out as Array<String>
    }

    private fun unmask(key: Int, text: String): String {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            // A single-char chunk is pre-XORed with 0x3d.
            chars[0] = (chars[0].code xor 0x3d).toChar()
        }
        for (index in chars.indices) {
            // With key 50, index 0 is XORed with 50 xor 90 = 104; index 7 wraps to the same salt.
            val salt = when (index % 7) {
                0 -> 90
                1 -> 121
                2 -> 17
                3 -> 122
                4 -> 38
                5 -> 38
                else -> 61
            }
            chars[index] = (chars[index].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }
}
