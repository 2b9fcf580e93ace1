/*
 * Reads and writes StringList as a one-element structure whose name and element name come from a
 * private string table. serialize opens the structure and leaves the field write to
 * StringList.writeSelf. deserialize reads element 0 either in one sequential read or through an
 * index loop, and records each field that arrives in a bit mask. It then passes the mask and value
 * to StringList's four-argument constructor, which throws if the field was absent. The string
 * table is ready before descriptor is built because strings is declared first and object
 * properties initialize in declaration order.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalSerializationApi::class)

package com.jetbrains.toolbox.serialization

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

@Deprecated(
    message = "This synthesized declaration should not be used directly",
    replaceWith = ReplaceWith(""),
    level = DeprecationLevel.HIDDEN
)
object StringListSerializer : GeneratedSerializer<StringList> {
    /**
     * This must stay above descriptor, which reads strings[3] and strings[4] while it is built.
     * Reversing the order would make those reads hit a null array.
     */
    private val strings: Array<String> = decodeStrings()

    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor(strings[3], this, 1).apply {
            // false marks the element as required, which matches StringList having no default for
            // names.
            addElement(strings[4], false)
        }

    override fun serialize(encoder: Encoder, obj: StringList) {
        // writeSelf must run between beginStructure and endStructure so that the element is
        // written inside this structure.
        val output = encoder.beginStructure(descriptor)
        StringList.writeSelf(obj, output, descriptor)
        output.endStructure(descriptor)
    }

    @Suppress("DEPRECATION_ERROR")
    override fun deserialize(decoder: Decoder): StringList {
        var bitMask = 0
        var local0: List<String>? = null
        val input = decoder.beginStructure(descriptor)
        // In sequential mode the format delivers fields in declaration order, so no index loop is
        // needed. Int.MAX_VALUE sets every mask bit, which marks the field as present.
        if (input.decodeSequentially()) {
            local0 = input.decodeSerializableElement(descriptor, 0, ArrayListSerializer(StringSerializer))
            bitMask = Int.MAX_VALUE
        } else {
            mainLoop@ while (true) {
                // decodeElementIndex returns the next field index or DECODE_DONE. Any index other
                // than 0 names a field this descriptor lacks, so it throws UnknownFieldException.
                when (val index = input.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> break@mainLoop
                    0 -> {
                        // Passing the earlier local0 lets the decoder merge with or replace a
                        // value read before, if the field appears twice.
                        local0 = input.decodeSerializableElement(descriptor, 0, ArrayListSerializer(StringSerializer), local0)
                        bitMask = bitMask or 1
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        input.endStructure(descriptor)
        // Example: input that contains the names field gives bitMask 1 and a StringList. Input
        // without it leaves bitMask 0, and the constructor throws MissingFieldException.
        return StringList(bitMask, local0, null)
    }

    /**
     * This is the same list-of-strings serializer used for element 0 in serialize and deserialize.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(ArrayListSerializer(StringSerializer))

    // Unpacks the string table: two parts of length-prefixed chunks, each part masked with its own key.
    private fun decodeStrings(): Array<String> {
        // Five slots cover both parts of the table.
        val decoded = arrayOfNulls<String>(5)
        var count = 0
        var packed = ""
        var chunkLength = 5
        var position = -1
        var key = 109
        var lastPart = false
        while (true) {
            position++
            decoded[count++] = decrypt(key, prepareChars(packed.substring(position, position + chunkLength)))
            position += chunkLength
            if (position < packed.length) {
                chunkLength = packed[position].code
                continue
            }
            if (lastPart) {
                break
            }
            lastPart = true
            packed = ""
            // The second part uses length 26 and key 55.
            chunkLength = 26
            position = -1
            key = 55
        }
        @Suppress("UNCHECKED_CAST")
        return decoded as Array<String>
    }

    private fun prepareChars(value: String): CharArray {
        val chars = value.toCharArray()
        if (chars.size < 2) {
            // The extra xor with 0x17 applies only to one-character chunks.
            chars[0] = (chars[0].code xor 0x17).toChar()
        }
        return chars
    }

    private fun decrypt(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // Example: with key 109 at index 0, the xor value is 109 xor 93 = 48.
            val mask = when (index % 7) {
                0 -> 93
                1 -> 66
                2 -> 104
                3 -> 92
                4 -> 108
                5 -> 117
                else -> 23
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
