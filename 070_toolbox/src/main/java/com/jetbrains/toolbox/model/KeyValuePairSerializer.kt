/*
 * Converts KeyValuePair to and from any kotlinx.serialization format as a two-element structure.
 * Its serial name and element names come from a private string table that the init block fills.
 * The descriptor depends on that table, so the table is built first. Encoding hands off to
 * KeyValuePair.write. Decoding records which fields arrived in a bitmask and passes it to the
 * KeyValuePair constructor, which throws if either field is absent.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer

@OptIn(InternalSerializationApi::class)
public object KeyValuePairSerializer : GeneratedSerializer<KeyValuePair> {
    /**
     * The descriptor reads this table, and object properties initialise top to bottom, so this
     * declaration and the init block must stay above the descriptor or it would read an unfilled
     * table.
     */
    private val stringTable: Array<String>

    init {
        // Unpacks the string table: two encoded blocks of length-prefixed chunks, each block with its own key.
        val table = arrayOfNulls<String>(6)
        var count = 0
        var encoded = ""
        var chunkLength = 5
        var cryptKey = 28
        var secondBlock = false
        // The first pass decodes with key 28, then the loop runs once more with key 77 and a
        // starting chunk length of 5 before the table is cast to non-null.
        while (true) {
            var position = -1
            while (true) {
                position++
                val input = encoded.substring(position, position + chunkLength)
                table[count++] = decodeString(cryptKey, toXorChars(input))
                position += chunkLength
                if (position >= encoded.length) break
                chunkLength = encoded[position].code
            }
            if (secondBlock) break
            secondBlock = true
            encoded = ""
            chunkLength = 5
            cryptKey = 77
        }
        stringTable = table as Array<String>
    }

    /**
     * Declaration order fixes the element indices: index 0 is the key and index 1 is the value,
     * and both are required.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor(stringTable[5]) {
        element(stringTable[3], String.serializer().descriptor, isOptional = false)
        element(stringTable[0], String.serializer().descriptor, isOptional = false)
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> = emptyArray()

    /**
     * This list follows the same index order as the descriptor.
     */
    override fun childSerializers(): Array<KSerializer<*>> =
        arrayOf<KSerializer<*>>(String.serializer(), String.serializer())

    override fun serialize(encoder: Encoder, value: KeyValuePair) {
        // beginStructure and endStructure must bracket the element writes done by
        // KeyValuePair.write.
        val output = encoder.beginStructure(descriptor)
        KeyValuePair.write(value, output, descriptor)
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): KeyValuePair {
        var seen0 = 0
        var mutator0: String? = null
        var mutator1: String? = null
        val mdInput: CompositeDecoder = decoder.beginStructure(descriptor)
        // Formats that promise elements in declaration order take this path; seen0 =
        // Integer.MAX_VALUE sets every bit so the constructor sees both fields as present.
        if (mdInput.decodeSequentially()) {
            mutator0 = mdInput.decodeStringElement(descriptor, 0)
            mutator1 = mdInput.decodeStringElement(descriptor, 1)
            seen0 = Integer.MAX_VALUE
        } else {
            c@while (true) {
                // Elements may arrive in any order here. A repeated index overwrites the earlier
                // string while its bit stays set, and any index other than 0 or 1 throws
                // UnknownFieldException.
                val argsLength: Int = mdInput.decodeElementIndex(descriptor)
                when (argsLength) {
                    CompositeDecoder.DECODE_DONE -> break@c
                    0 -> {
                        mutator0 = mdInput.decodeStringElement(descriptor, 0)
                        seen0 = seen0 or 1
                    }
                    1 -> {
                        mutator1 = mdInput.decodeStringElement(descriptor, 1)
                        seen0 = (seen0 or 2)
                    }
                    else -> throw UnknownFieldException(argsLength)
                }
            }
        }
        mdInput.endStructure(descriptor)
        // A field never seen leaves its bit clear and its variable null, and the constructor turns
        // that into MissingFieldException.
        return KeyValuePair(seen0, mutator0, mutator1, null)
    }

    private fun toXorChars(_str: String): CharArray {
        val chars = _str.toCharArray()
        if (chars.size < 2) {
          // Only single-character chunks get this XOR with 3.
          chars[0] = (chars[0].toInt() xor 3).toChar()
        }
        return chars
    }

    private fun decodeString(cryptKey: Int, encryptedChars: CharArray): String {
        var i = 0
        val max = encryptedChars.size
        while (i < max) {
          // The key for each char is cryptKey XORed with one of seven constants chosen by i % 7,
          // so index 0 uses 114 xor cryptKey.
          encryptedChars[i] = (encryptedChars[i].toInt() xor (cryptKey xor when(i%7) { 0 -> 114; 1 -> 88; 2 -> 41; 3 -> 24; 4 -> 123; 5 -> 71; else -> 3 })).toChar()
          i++
        }
        return String(encryptedChars).intern()
    }
}
