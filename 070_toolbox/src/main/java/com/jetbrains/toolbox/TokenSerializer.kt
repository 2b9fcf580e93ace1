/*
 * Reads and writes SaveInstallLocation as a structure with one required string element. The serial
 * name and element name are entries 3 and 4 of a five-entry string table that unpackStrings builds
 * when the object initializes. serialize wraps SaveInstallLocation.writeSelf in beginStructure and
 * endStructure. deserialize reads the string, records its presence in seen1 and passes both to the
 * constructor.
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
import kotlinx.serialization.internal.StringSerializer

@Suppress("unused")
@OptIn(InternalSerializationApi::class)
object TokenSerializer : GeneratedSerializer<SaveInstallLocation> {
    private val strings: Array<String> = unpackStrings()

    /**
     * Element count 1 matches the single addElement, and false makes the string required.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[3], this, 1).also {
            it.addElement(strings[4], false)
        }

    override fun serialize(encoder: Encoder, value: SaveInstallLocation) {
        val composite = encoder.beginStructure(descriptor)
        SaveInstallLocation.writeSelf(value, composite, descriptor)
        composite.endStructure(descriptor)
    }
    override fun deserialize(decoder: Decoder): SaveInstallLocation {
        // Becomes 1 when the string is read and stays 0 if the input lacks it.
        var seen1 = 0
        var element0: String? = null
        val composite: CompositeDecoder = decoder.beginStructure(descriptor)
        // Sequential formats supply the one element directly, so no index loop is needed.
        if (composite.decodeSequentially()) {
            element0 = composite.decodeStringElement(descriptor, 0)
            seen1 = Int.MAX_VALUE
        } else {
            var proceed = true
            while (proceed) {
                // Any index other than 0 or DECODE_DONE throws UnknownFieldException.
                when (val index = composite.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> proceed = false
                    0 -> {
                        element0 = composite.decodeStringElement(descriptor, 0)
                        seen1 = seen1 or 1
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        composite.endStructure(descriptor)
        // The trailing null fills the constructor's final parameter.
        return SaveInstallLocation(seen1, element0, null)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf<KSerializer<*>>(StringSerializer)
    }

    // Strings are stored in two masked segments, each a run of chunks led by their length
    private fun unpackStrings(): Array<String> {
        val out = arrayOfNulls<String>(5)
        var count = 0
        // The first segment has a 5-char first chunk under key 80, and the second a 19-char first
        // chunk under key 56.
        for ((packed, firstLength, key) in listOf(Triple("", 5, 80), Triple("", 19, 56))) {
            var length = firstLength
            var pos = 0
            while (true) {
                // substring throws if a stored length runs past the end of packed.
                out[count++] = unmask(key, packed.substring(pos, pos + length))
                pos += length
                if (pos >= packed.length) break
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
            // One-char chunks are XORed with 0x4e before the salted pass.
            chars[0] = (chars[0].code xor 0x4e).toChar()
        }
        for (index in chars.indices) {
            // Key 80 at index 0 gives a mask of 80 xor 52 = 100, and the salt repeats every seven
            // indices.
            val salt = when (index % 7) {
                0 -> 52
                1 -> 47
                2 -> 35
                3 -> 30
                4 -> 97
                5 -> 65
                else -> 78
            }
            chars[index] = (chars[index].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }
}
