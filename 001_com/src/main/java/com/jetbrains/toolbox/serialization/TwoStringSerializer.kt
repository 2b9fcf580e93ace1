/*
 * Reads and writes TextPair as a two-element structure: element 0 is read as a non-null string and
 * element 1 as a nullable string. The descriptor's serial name and element names come from encoded
 * string blobs decoded at object initialization, so strings must be declared before descriptor.
 * Writing is handed to TextPair.writeSelf between beginStructure and endStructure. Reading
 * collects both fields into locals, along with a bit mask of which ones were seen, and passes them
 * to a TextPair constructor.
 */
@file:OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
// The descriptor and string serializer classes are internal to the serialization library
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox.serialization

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

object TwoStringSerializer :
    GeneratedSerializer<TextPair> {
    // Descriptor names are stored encoded and decoded when the object is initialized
    private val strings: Array<String> = decodeStrings()

    /**
     * The true flags mark both elements optional, so input may omit either one, in which case
     * deserialize leaves that local null and its mask bit clear.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[4], this, 2).apply {
        addElement(strings[2], true)
        addElement(strings[3], true)
    }

    override fun serialize(encoder: Encoder, value: TextPair) {
        val encoderResult = encoder.beginStructure(descriptor)
        TextPair.writeSelf(value, encoderResult, descriptor)
        encoderResult.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): TextPair {
        var bitMask0 = 0
        var localTitle: String? = null
        var localText: String? = null
        val localDecoderResult = decoder.beginStructure(descriptor)
        // In sequential mode the format supplies every element in index order, so both are read
        // directly and the mask is set to Int.MAX_VALUE to mark every field present.
        if (localDecoderResult.decodeSequentially()) {
            localTitle = localDecoderResult.decodeStringElement(descriptor, 0)
            localText = localDecoderResult.decodeNullableSerializableElement(descriptor, 1, StringSerializer)
            bitMask0 = Int.MAX_VALUE
        } else {
            // Otherwise elements arrive by index in any order until DECODE_DONE, and break@loop
            // leaves both nested loops at once; bit 0x1 records element 0 and bit 0x2 element 1,
            // so input with only element 1 gives mask 2.
            loop@ while (true) {
                while (true) {
                    when (val index = localDecoderResult.decodeElementIndex(descriptor)) {
                        CompositeDecoder.DECODE_DONE -> break@loop
                        0 -> {
                            localTitle = localDecoderResult.decodeStringElement(descriptor, 0)
                            bitMask0 = bitMask0 or 0x00000001
                        }

                        1 -> {
                            // The current localText is passed as the previous value, so a repeated
                            // index 1 is decoded with the value already read.
                            localText = localDecoderResult.decodeNullableSerializableElement(descriptor, 1, StringSerializer, localText)
                            bitMask0 = bitMask0 or 0x00000002
                        }

                        else -> throw UnknownFieldException(index)
                    }
                }
            }
        }
        localDecoderResult.endStructure(descriptor)
        // The mask tells the constructor which fields were actually decoded; the last argument is
        // passed as null.
        return TextPair(bitMask0, localTitle, localText, null)
    }

    /**
     * The order must match the descriptor indices: a plain string for element 0 and a nullable
     * string for element 1.
     */
    override fun childSerializers(): Array<KSerializer<*>> =
        arrayOf(StringSerializer, StringSerializer.nullable)

    // Each blob holds length-prefixed segments; the first segment's length is given separately
    private fun decodeStrings(): Array<String> {
        // Six slots hold the segments of both blobs in order, and the descriptor reads only
        // indices 2, 3 and 4.
        val result = arrayOfNulls<String>(6)
        var count = 0
        // Each triple is an encoded blob, the length of its first segment and an XOR key; every
        // later segment's length is the char code of the character that precedes it.
        for ((data, firstLength, key) in listOf(Triple("", 7, 41), Triple("", 26, 29))) {
            var length = firstLength
            var index = 0
            while (true) {
                result[count++] = decode(key, data.substring(index, index + length))
                index += length
                if (index >= data.length) {
                    break
                }
                length = data[index++].code
            }
        }
        @Suppress("UNCHECKED_CAST")
        return result as Array<String>
    }

    private fun decode(key: Int, text: String): String {
        val chars = text.toCharArray()
        // A one-character segment is first XORed with 0x2f and then gets the position mask below
        // as well, so it receives two XORs.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x2f).toChar()
        }
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 5
                1 -> 44
                2 -> 118
                3 -> 109
                4 -> 55
                5 -> 107
                else -> 47
            }
            // Example: with key 29 at position 2, 2 % 7 = 2 selects mask 118, so the char is XORed
            // with 29 xor 118 = 107.
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
