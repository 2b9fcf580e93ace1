/*
 * Serializes the ArchiveType enum as an ordinal, using a descriptor whose serial names are
 * unpacked when the object initializes. The init block fills a string table by running each
 * length-prefixed chunk through prepare and then decode. It then builds an eight-element
 * EnumDescriptor from chosen table entries. Because serialize writes value.ordinal and deserialize
 * indexes ArchiveType.values() with the decoded index, the order of elements added to the
 * descriptor must follow the order in which the enum constants are declared.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.EnumDescriptor
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@OptIn(InternalSerializationApi::class)
object ArchiveTypeSerializer: GeneratedSerializer<ArchiveType> {
    private val strings: Array<String>

    override val descriptor: SerialDescriptor

    init {
        // Unpacks the serial names from two packed tables, each chunk prefixed by its length
        val decoded = arrayOfNulls<String>(12)
        var count = 0
        var packed = ""
        var packedLength = "".length
        var chunkLength = 3
        // Starts at -1 because each iteration increments first. With chunkLength 3, the first
        // chunk is packed[0..3). Position then lands on 3, whose char code is the next chunk's
        // length, and the next increment steps past it.
        var position = -1
        var key = 45
        var lastPass = false
        while (true) {
            position++
            val chunk = packed.substring(position, position + chunkLength)
            decoded[count++] = decode(key, prepare(chunk))
            position += chunkLength
            if (position < packedLength) {
                chunkLength = packed[position].code
                continue
            }
            if (lastPass) {
                break
            }
            // Switches to the second table, with chunk length 6, key 40 and position reset to -1;
            // lastPass makes this switch happen only once.
            packed = ""
            packedLength = "".length
            chunkLength = 6
            position = -1
            key = 40
            lastPass = true
        }
        // The cast reuses the same array as the table; it makes no copy.
        strings = decoded as Array<String>

        val generated: PluginGeneratedSerialDescriptor = EnumDescriptor(strings[9], 8)
        // Insertion order fixes the ordinals: strings[6] is ordinal 0, strings[0] is 1, and so on,
        // ending with strings[4] as 7.
        generated.addElement(strings[6], false)
        generated.addElement(strings[0], false)
        generated.addElement(strings[8], false)
        generated.addElement(strings[7], false)
        generated.addElement(strings[10], false)
        generated.addElement(strings[3], false)
        generated.addElement(strings[1], false)
        generated.addElement(strings[4], false)
        descriptor = generated
    }

    override fun deserialize(decoder: Decoder): ArchiveType {
        // The descriptor index is used directly as an ordinal. An index outside values() throws
        // ArrayIndexOutOfBoundsException.
        return ArchiveType.values()[decoder.decodeEnum(descriptor)]
    }

    override fun serialize(encoder: Encoder, value: ArchiveType) {
        encoder.encodeEnum(descriptor, value.ordinal)
    }

    override fun childSerializers(): Array<KSerializer<*>> = arrayOf()

    private fun prepare(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            // Only a one-char chunk gets this extra XOR with 0x5e; longer chunks pass through
            // unchanged.
            chars[0] = (chars[0].code xor 0x5e).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (position in chars.indices) {
            val mask = when (position % 7) {
                0 -> 97
                1 -> 100
                2 -> 10
                3 -> 82
                4 -> 37
                5 -> 81
                else -> 94
            }
            // The mask cycles with period 7, so position 7 reuses the mask of position 0. For key
            // 45 at position 0, each char is XORed with 45 xor 97 = 76.
            chars[position] = (chars[position].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }

}
