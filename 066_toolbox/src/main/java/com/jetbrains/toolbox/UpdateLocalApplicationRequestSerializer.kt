/*
 * Converts UpdateLocalApplicationRequest to and from kotlinx.serialization encoders as a structure
 * of two strings, applicationId then applicationName. serialize opens a structure and delegates
 * the element writes to UpdateLocalApplicationRequest.write. deserialize collects both strings
 * along with a bit mask of the elements seen, and passes all of them to the request's
 * four-argument constructor. The descriptor and element names come from a private string table,
 * which is decoded when the object initialises and before the init block reads it.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

object UpdateLocalApplicationRequestSerializer /* GENERATED SERIALIZER */ : GeneratedSerializer<UpdateLocalApplicationRequest> {
    override val descriptor: SerialDescriptor
    /**
     * Declared before init, so the table is ready when the descriptor is built.
     */
    private val strings: Array<String> = decodeStrings()

    init {
        // Element 0 holds applicationId and element 1 holds applicationName, as the decode calls
        // below show. Both are non-optional.
        descriptor = PluginGeneratedSerialDescriptor(strings[2], this, 2).apply {
            addElement(strings[3], false)
            addElement(strings[1], false)
        }
    }

    override fun serialize(encoder: Encoder, value: UpdateLocalApplicationRequest) {
        val compositeEncoder = encoder.beginStructure(descriptor)
        UpdateLocalApplicationRequest.write(value, compositeEncoder, descriptor)
        compositeEncoder.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): UpdateLocalApplicationRequest {
        // Seen mask: bit 0 for applicationId, bit 1 for applicationName. The constructor receives
        // it and can reject input in which either field is missing.
        var deletedField = 0
        var applicationId: String? = null
        var applicationName: String? = null
        val decodedStrings = SerializableBase.getDecodedStrings()
        val decoder1 = decoder.beginStructure(descriptor)
        // In sequential mode both strings are read in declaration order, with no index lookups.
        if (decoder1.decodeSequentially()) {
            applicationId = decoder1.decodeStringElement(descriptor, 0)
            applicationName = decoder1.decodeStringElement(descriptor, 1)
            // The all-ones mask marks every element as present.
            deletedField = 0x7fffffff
            if (decodedStrings == null) {
                decoder1.endStructure(descriptor)
                return UpdateLocalApplicationRequest(deletedField, applicationId, applicationName, null)
            }
        }
        while (true) {
            // Returns the next element index, or -1 (CompositeDecoder.DECODE_DONE) once the
            // structure ends.
            val element = decoder1.decodeElementIndex(descriptor)

            when (element) {
                -1 -> {
                    decoder1.endStructure(descriptor)
                    // Elements that never arrived leave their bits clear in the mask passed on
                    // here.
                    return UpdateLocalApplicationRequest(deletedField, applicationId, applicationName, null)
                }
                0 -> {
                    applicationId = decoder1.decodeStringElement(descriptor, 0)
                    deletedField = deletedField or 1
                    if (decodedStrings == null) {
                        continue
                    }
                }
                // Index 1 falls through to the applicationName read after the when.
                1 -> {}
                else -> throw UnknownFieldException(element)
            }
            applicationName = decoder1.decodeStringElement(descriptor, 1)
            // Sets the applicationName bit after that string has been read.
            deletedField = deletedField or 2
            if (decodedStrings != null) {
                decoder1.endStructure(descriptor)
                return UpdateLocalApplicationRequest(deletedField, applicationId, applicationName, null)
            }
        }
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        // Uses the interface default, since this serializer takes no type-parameter serializers.
        return super.typeParametersSerializers()
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        // Both children are plain String serializers, matching the two string elements in the
        // descriptor.
        return arrayOf(String.serializer(), String.serializer())
    }

    // The string table is stored encoded as two packed blocks and decoded once on first use.
    private fun decodeStrings(): Array<String> {
        // Six slots. The descriptor reads indexes 1, 2 and 3, so the two blocks must fill at least
        // those.
        val table = arrayOfNulls<String>(6)
        val count = unpack("", 7, 93, table, 0)
        unpack("", 7, 53, table, count)
        @Suppress("UNCHECKED_CAST")
        return table as Array<String>
    }

    // Each block is a run of chunks; the char following a chunk gives the length of the next one.
    private fun unpack(packed: String, firstLength: Int, key: Int, into: Array<String?>, start: Int): Int {
        var count = start
        var position = -1
        var chunkLength = firstLength
        while (true) {
            position++
            into[count++] = decode(key, packed.substring(position, position + chunkLength))
            position += chunkLength
            if (position >= packed.length) {
                return count
            }
            chunkLength = packed[position].code
        }
    }

    private fun decode(key: Int, chunk: String): String {
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            // A single-char chunk gets an extra XOR with 0x6c before the loop.
            chars[0] = (chars[0].code xor 0x6c).toChar()
        }
        for (index in chars.indices) {
            // The period-7 mask is combined with the key per char. For example, index 7 wraps to
            // 0, so the mask is 71.
            val mask = when (index % 7) {
                0 -> 71
                1 -> 86
                2 -> 100
                3 -> 73
                4 -> 30
                5 -> 18
                else -> 108
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
