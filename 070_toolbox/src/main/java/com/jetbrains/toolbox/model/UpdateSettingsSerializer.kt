/*
 * Converts UpdateSettings to and from a kotlinx.serialization structure with two optional
 * elements: a boolean at index 0 and a nullable string at index 1. Names come from a private
 * string table built by the init block. The descriptor depends on that table, so the table must be
 * built first. Encoding delegates to UpdateSettings.write. Decoding gathers the values plus a
 * bitmask of which ones arrived and passes both to the bitmask constructor of UpdateSettings.
 */
package com.jetbrains.toolbox.model

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer

@OptIn(InternalSerializationApi::class)
public object UpdateSettingsSerializer : GeneratedSerializer<UpdateSettings> {
    /**
     * Filled by the init block before the descriptor initialiser runs; moving the descriptor above
     * it would read an unfilled table.
     */
    private val stringTable: Array<String>

    init {
        // Unpacks the string table: two encoded blocks of length-prefixed chunks, each block with its own key.
        val table = arrayOfNulls<String>(6)
        var count = 0
        var encoded = ""
        var chunkLength = 7
        var cryptKey = 108
        var secondBlock = false
        // The first block starts with a 7-char chunk and key 108, and the second with a 26-char
        // chunk and key 38.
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
            chunkLength = 26
            cryptKey = 38
        }
        stringTable = table as Array<String>
    }

    /**
     * Both elements are optional, so input may omit either one without the decoder failing here.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor(stringTable[4]) {
        element(stringTable[2], Boolean.serializer().descriptor, isOptional = true)
        element(stringTable[1], String.serializer().nullable.descriptor, isOptional = true)
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> = emptyArray()

    /**
     * The order must match the descriptor: Boolean for index 0 and nullable String for index 1.
     */
    override fun childSerializers(): Array<KSerializer<*>> =
        arrayOf<KSerializer<*>>(Boolean.serializer(), String.serializer().nullable)

    override fun serialize(encoder: Encoder, value: UpdateSettings) {
        val output = encoder.beginStructure(descriptor)
        UpdateSettings.write(value, output, descriptor)
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): UpdateSettings {
        // If a field never arrives, its bit stays clear and the placeholder false or null is
        // passed, so the constructor can tell "absent" apart from "sent as false/null".
        var seen0 = 0
        var mutator0: Boolean = false
        var mutator1: String? = null
        val mdInput: CompositeDecoder = decoder.beginStructure(descriptor)
        if (mdInput.decodeSequentially()) {
            mutator0 = mdInput.decodeBooleanElement(descriptor, 0)
            // In sequential mode null is given as the previous value, and seen0 =
            // Integer.MAX_VALUE marks both fields as read.
            mutator1 = mdInput.decodeNullableSerializableElement(descriptor, 1, String.serializer(), null)
            seen0 = Integer.MAX_VALUE
        } else {
            c@while (true) {
                val argsLength: Int = mdInput.decodeElementIndex(descriptor)
                // Elements can come in any order. An unknown index throws UnknownFieldException,
                // and a repeated index replaces the earlier value.
                when (argsLength) {
                    CompositeDecoder.DECODE_DONE -> break@c
                    0 -> {
                        mutator0 = mdInput.decodeBooleanElement(descriptor, 0)
                        seen0 = seen0 or 1
                    }
                    1 -> {
                        // The current mutator1 is passed as the previous value, so when the key
                        // repeats the decoder can see the earlier value.
                        mutator1 = mdInput.decodeNullableSerializableElement(descriptor, 1,
                              String.serializer(), mutator1)
                        seen0 = (seen0 or 2)
                    }
                    else -> throw UnknownFieldException(argsLength)
                }
            }
        }
        mdInput.endStructure(descriptor)
        // The trailing null fills the marker parameter, which only tells this constructor apart
        // from the primary one.
        return UpdateSettings(seen0, mutator0, mutator1, null)
    }

    private fun toXorChars(_str: String): CharArray {
        val chars = _str.toCharArray()
        if (chars.size < 2) {
          // Only one-character chunks get this XOR with 49; longer ones are unchanged.
          chars[0] = (chars[0].toInt() xor 49).toChar()
        }
        return chars
    }

    private fun decodeString(cryptKey: Int, encryptedChars: CharArray): String {
        var i = 0
        val max = encryptedChars.size
        while (i < max) {
          // Each char is XORed in place with cryptKey xor a constant chosen by i % 7, so index 7
          // wraps back to 19 xor cryptKey.
          encryptedChars[i] = (encryptedChars[i].toInt() xor (cryptKey xor when(i%7) { 0 -> 19; 1 -> 97; 2 -> 111; 3 -> 104; 4 -> 70; 5 -> 27; else -> 49 })).toChar()
          i++
        }
        return String(encryptedChars).intern()
    }
}
