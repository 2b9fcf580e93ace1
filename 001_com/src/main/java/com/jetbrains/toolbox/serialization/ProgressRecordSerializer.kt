/*
 * Reads and writes ArtifactInfo as a structure of four string elements, the last one nullable. At
 * object init, two runs of decryptString over slices of packed text fill an eight-entry name
 * table. The descriptor's serial name and element names are taken from that table. serialize hands
 * the field writing to ArtifactInfo.write$Self between beginStructure and endStructure.
 * deserialize reads the elements either sequentially or by index, sets one bit per element read,
 * and passes that mask with the values to ArtifactInfo's six-argument constructor.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalSerializationApi::class)

package com.jetbrains.toolbox.serialization

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

object ProgressRecordSerializer : GeneratedSerializer<ArtifactInfo> {
    override val descriptor: SerialDescriptor
    private val strings: Array<String>

    // Decodes the obfuscated string table, then builds the descriptor from it.
    init {
        // Eight slots that the two runs below fill in order. The cast at the end does not check
        // for nulls, so a slot left unfilled would only fail later, when it is read.
        val decoded = arrayOfNulls<String>(8)
        var index = 0
        var packed = ""
        var packedLength = packed.length
        var segmentLength = 7
        // Starting at -1 lets the pre-increment put the first segment at index 0. With length 7
        // that segment spans indices 0 to 6, index 7 holds the next segment's length as a char
        // code, and the next segment starts at 8.
        var position = -1
        while (true) {
            position++
            decoded[index++] =
                decryptString(44, toKeyChars(packed.substring(position, position + segmentLength)))
            position += segmentLength
            // The run ends once the position after a segment reaches the end of the packed text,
            // so that text has to end exactly on a segment boundary.
            if (position < packedLength) {
                segmentLength = packed[position].code
            } else break
        }
        // The second run has its own first length and uses 50 as its key, but it keeps writing
        // into decoded where the first run's index stopped.
        packed = ""
        packedLength = packed.length
        segmentLength = 11
        position = -1
        while (true) {
            position++
            decoded[index++] =
                decryptString(50, toKeyChars(packed.substring(position, position + segmentLength)))
            position += segmentLength
            if (position < packedLength) {
                segmentLength = packed[position].code
            } else break
        }
        this.strings = decoded as Array<String>
        // The serial name comes from entry 7. The 4 is the element count and has to match the four
        // addElement calls and the four childSerializers.
        this.descriptor = PluginGeneratedSerialDescriptor(
            strings[7], this, 4
        ).apply {
            // This order fixes the element indices 0 to 3 used by write$Self and deserialize. Only
            // the fourth element is marked optional, which matches the nullable serializer at
            // index 3 of childSerializers.
            this.addElement(strings[2], false)
            this.addElement(strings[4], false)
            this.addElement(strings[3], false)
            this.addElement(strings[6], true)
        }
    }

    /**
     * Serializers listed in descriptor order; the fourth is wrapped as nullable so that index 3
     * may carry null.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        StringSerializer, StringSerializer, StringSerializer, StringSerializer.nullable
    )
    override fun serialize(encoder: Encoder, value: ArtifactInfo) {
        // write$Self writes into the composite encoder opened here, so it has to run between
        // beginStructure and endStructure.
        val output = encoder.beginStructure(descriptor)
        ArtifactInfo.`write$Self`(value, output, descriptor)
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): ArtifactInfo {
        // i collects one bit per element read (1, 2, 4 and 8 for indices 0 to 3) and goes to the
        // ArtifactInfo constructor as the seen mask.
        var i = 0
        var firstValue: String? = null
        // The element loop below continues or stops depending on this value.
        val key = AppDescriptor.getKey()
        var secondValue: String? = null
        var thirdValue: String? = null
        var optionalValue: String? = null
        val input = decoder.beginStructure(descriptor)
        var finished = false
        // Sequential mode reads all four elements in order and marks them all seen at once with
        // Int.MAX_VALUE.
        if (input.decodeSequentially()) {
            firstValue = input.decodeStringElement(descriptor, 0)
            secondValue = input.decodeStringElement(descriptor, 1)
            thirdValue = input.decodeStringElement(descriptor, 2)
            optionalValue = input.decodeNullableSerializableElement(descriptor, 3, StringSerializer)
            i = Int.MAX_VALUE
            // When key is null, finished stays false, so the index-driven loop below also runs
            // after a sequential read.
            finished = key != null
        }
        if (!finished) {
            while (true) {
                val index = input.decodeElementIndex(descriptor)
                // -1 is the decoder's end-of-structure result.
                if (index == -1) {
                    break
                }
                // Any index outside 0..3 is rejected, including the other negative results a
                // decoder may return, such as the unknown-name value.
                if (index < 0 || index > 3) {
                    throw UnknownFieldException(index)
                }
                // With a non-null key, each branch handles only its own index and then moves to
                // the next element. With a null key, control falls through: index 0 also reads
                // indices 1, 2 and 3 in turn and then leaves the loop.
                if (index == 0) {
                    firstValue = input.decodeStringElement(descriptor, 0)
                    i = i or 1
                    if (key != null) {
                        continue
                    }
                }
                if (index <= 1) {
                    secondValue = input.decodeStringElement(descriptor, 1)
                    i = i or 2
                    if (key != null) {
                        continue
                    }
                }
                if (index <= 2) {
                    thirdValue = input.decodeStringElement(descriptor, 2)
                    i = i or 4
                    if (key != null) {
                        continue
                    }
                }
                // Passing the earlier optionalValue gives the decoder the previous value if this
                // element appears more than once.
                optionalValue = input.decodeNullableSerializableElement(descriptor, 3, StringSerializer, optionalValue)
                i = i or 8
                if (key == null) {
                    break
                }
            }
        }
        // endStructure comes after the last element read so that the decoder can close the
        // structure.
        input.endStructure(descriptor)
        // The trailing null fills the marker parameter. Elements never read reach the constructor
        // as null, with their bit clear in i.
        return ArtifactInfo(i, firstValue, secondValue, thirdValue, optionalValue, null)
    }

    /**
     * Uses the interface default; ArtifactInfo takes no type arguments.
     */
    override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()

    /**
     * Copies the segment into a char array. Only a one-char segment is changed, by XORing its char
     * with 0x1a. An empty segment throws at index 0.
     */
    private fun toKeyChars(string: String): CharArray {
        val toCharArray = string.toCharArray()
        if (toCharArray.size < 2) {
            val c = toCharArray[0]
            toCharArray[0] = (c.code xor 0x1a).toChar()
        }
        return toCharArray
    }

    /**
     * XORs each char with i xor k, where k depends on the char's position mod 7. For example,
     * position 8 has remainder 1, so k is 80; with i = 44 the char is XORed with 44 xor 80 = 124.
     * Remainder 6 keeps the default of 26.
     */
    private fun decryptString(i: Int, charArray: CharArray): String {
        val length = charArray.size
        var i2 = 0
        while (true) {
            if (length <= i2) {
                // Interning makes equal decoded names share one String instance.
                return String(charArray).intern()
            }
            val c = charArray[i2]
            var k = 26
            when (i2 % 7) {
                0 -> k = 21
                1 -> k = 80
                2 -> k = 72
                3 -> k = 89
                4 -> k = 73
                5 -> k = 125
            }
            charArray[i2] = (c.code xor (i xor k)).toChar()
            i2++
        }
    }
}
