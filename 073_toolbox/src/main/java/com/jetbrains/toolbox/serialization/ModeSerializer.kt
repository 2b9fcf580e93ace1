// The hand-written serializer relies on kotlinx.serialization's generated-serializer internals.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.EnumDescriptor
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

/**
 * Encodes PackageType as an enum by ordinal. The descriptor built in init lists eight names, and
 * the order of its addElement calls decides which name each ordinal maps to.
 */
object ModeSerializer : GeneratedSerializer<PackageType> {

    /**
     * Holds the 12 strings built in init. The descriptor uses entry 6 as its serial name and eight
     * other entries as element names.
     */
    private val strings: Array<String>

    override val descriptor: SerialDescriptor

    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }

    override fun serialize(encoder: Encoder, value: PackageType) {
        // Only the ordinal is written. A format that writes names looks up the element at that
        // position, so PackageType's declaration order and the addElement order must agree.
        encoder.encodeEnum(descriptor, value.ordinal)
    }

    override fun deserialize(decoder: Decoder): PackageType {
        // decodeEnum gives back a position. That position indexes PackageType.values() directly,
        // so a value outside 0 until values().size throws an index exception.
        return PackageType.values()[decoder.decodeEnum(descriptor)]
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        // An enum has no child elements, so the array is empty.
        return arrayOf()
    }

    // Fills the obfuscated string table from two length-prefixed blobs, each with its own key.
    init {
        // count goes up once per segment, so more than 12 segments would overflow this array.
        val decoded = arrayOfNulls<String>(12)
        var count = 0
        var blob = ""
        var blobLength = "".length
        // Only the first segment's length comes from here. After that, each length is the char
        // just before its segment. For example, with length 6 the first segment is chars 0..5,
        // position moves to 6, char 6 gives the next length, and the next segment starts at 7.
        var segmentLength = '\u0006'.code
        var position = -1
        var key = 89
        var secondBlob = false
        while (true) {
            // The pre-increment steps past the length char just read. At the start it moves
            // position from -1 to 0.
            position++
            decoded[count++] = decodeSegment(key, segmentChars(blob.substring(position, position + segmentLength)))
            position += segmentLength
            if (position < blobLength) {
                segmentLength = blob[position].code
                continue
            }
            // The loop ends only after the second blob runs out. Before that, the state is reset
            // so the second blob is read with key 80.
            if (secondBlob) {
                break
            }
            blob = ""
            blobLength = "".length
            segmentLength = '\u0003'.code
            position = -1
            key = 80
            secondBlob = true
        }
        @Suppress("UNCHECKED_CAST")
        strings = decoded as Array<String>
        // The eight addElement calls below give ordinals 0..7 in the order they are made.
        val descriptorBuilder: PluginGeneratedSerialDescriptor = EnumDescriptor(strings[6], 8)
        descriptorBuilder.addElement(strings[3], false)
        descriptorBuilder.addElement(strings[10], false)
        descriptorBuilder.addElement(strings[2], false)
        descriptorBuilder.addElement(strings[8], false)
        descriptorBuilder.addElement(strings[0], false)
        descriptorBuilder.addElement(strings[11], false)
        descriptorBuilder.addElement(strings[7], false)
        descriptorBuilder.addElement(strings[5], false)
        descriptor = descriptorBuilder
    }

    private fun segmentChars(segment: String): CharArray {
        val chars = segment.toCharArray()
        // Only one-char segments get this extra XOR, applied before the shared key-and-mask step.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x4a).toChar()
        }
        return chars
    }

    private fun decodeSegment(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The mask repeats every 7 chars, so index 7 uses the same mask as index 0, and index
            // 9 uses the mask for 2.
            val mask = when (index % 7) {
                0 -> 53
                1 -> 26
                2 -> 54
                3 -> 5
                4 -> 76
                5 -> 27
                else -> 74
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        // Interning lets equal decoded strings share one instance.
        return String(chars).intern()
    }
}
