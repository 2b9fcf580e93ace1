/*
 * Serializes and deserializes DowngradeApplication as a structure of two strings. Its serial name
 * and both element names come from a private table of six decoded strings. serialize delegates the
 * field writing to DowngradeApplication.writeFields, between beginStructure and endStructure.
 * deserialize reads the elements by index, marks each one it sees in a bit mask, and builds the
 * value from the mask and the strings. SerializerRegistry pairs this object with
 * DowngradeApplication.
 */
@file:OptIn(InternalSerializationApi::class)
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

object StringPairSerializer : GeneratedSerializer<DowngradeApplication> {
    // Decodes the string table from two length-prefixed parts, each with its own key.
    private val strings: Array<String> = run {
        // Has six slots, which the two parts must fill completely; the descriptor reads indices 5,
        // 3 and 0.
        val stringArray = arrayOfNulls<String>(6)
        var index = 0
        var combined = ""
        var startPos = -1
        // The first part starts with a chunk of 7 characters and key 68; each later length is read
        // from the character before its chunk.
        var substringLen = 7
        var mask = 68
        var secondPart = false

        while (true) {
            startPos++
            stringArray[index++] = decode(mask, prepare(combined.substring(startPos, startPos + substringLen)))
            startPos += substringLen
            if (startPos < combined.length) {
                substringLen = combined[startPos].code
                continue
            }
            if (secondPart) {
                break
            }
            // The second part restarts at a length of 5 with key 42, and the loop stops after its
            // last chunk.
            combined = ""
            substringLen = 5
            startPos = -1
            mask = 42
            secondPart = true
        }

        @Suppress("UNCHECKED_CAST")
        stringArray as Array<String>
    }

    /**
     * Element 0 is named strings[3] and element 1 is named strings[0], matching the indices
     * deserialize reads.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[5], StringPairSerializer, 2).apply {
        addElement(strings[3], false)
        addElement(strings[0], false)
    }

    override fun serialize(encoder: Encoder, value: DowngradeApplication) {
        val output = encoder.beginStructure(descriptor)
        DowngradeApplication.writeFields(value, output, descriptor)
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): DowngradeApplication {
        val serialDesc = descriptor
        var stateFlag = 0
        val localStrings = SerializableBase.getDecodedStrings()

        var param1: String? = null
        var param2: String? = null
        val input = decoder.beginStructure(serialDesc)

        // The element loop's exits depend on whether getDecodedStrings() returned a table.
        var continueDecoding = true
        // In sequential mode both strings are read in order, and Int.MAX_VALUE marks every element
        // as present.
        if (input.decodeSequentially()) {
            param1 = input.decodeStringElement(serialDesc, 0)
            param2 = input.decodeStringElement(serialDesc, 1)
            stateFlag = Int.MAX_VALUE
            continueDecoding = localStrings != null
        }
        if (continueDecoding) {
            decoding@ while (true) {
                val fieldGroup = input.decodeElementIndex(serialDesc)
                // With a table, index 0 reads both elements and index 1 reads element 1, and
                // either way the loop then ends. Without a table, each index reads only its own
                // element and the loop asks for the next index.
                when (fieldGroup) {
                    -1 -> break@decoding
                    0 -> {
                        param1 = input.decodeStringElement(serialDesc, 0)
                        stateFlag = stateFlag or 1
                        if (localStrings == null) {
                            continue@decoding
                        }
                    }
                    1 -> Unit
                    else -> throw UnknownFieldException(fieldGroup)
                }
                param2 = input.decodeStringElement(serialDesc, 1)
                stateFlag = stateFlag or 2
                if (localStrings != null) {
                    break@decoding
                }
            }
        }

        input.endStructure(serialDesc)
        // Bit 1 marks element 0 and bit 2 marks element 1. If only element 1 arrived, the flag is
        // 2.
        return DowngradeApplication(stateFlag, param1, param2, null)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(StringSerializer, StringSerializer)
    }

    /**
     * Only a one-character chunk is altered, by XORing it with 39.
     */
    private fun prepare(chunk: String): CharArray {
        val charArray = chunk.toCharArray()
        if (charArray.size < 2) {
            charArray[0] = (charArray[0].code xor 39).toChar()
        }
        return charArray
    }

    /**
     * Each character is XORed with xorKey xor a mask that cycles every seven positions. For
     * example, with key 68, position 2 uses mask 108, which gives 40.
     */
    private fun decode(xorKey: Int, charArray: CharArray): String {
        for (charIndex in charArray.indices) {
            val keyMask = when (charIndex % 7) {
                0 -> 68
                1 -> 85
                2 -> 108
                3 -> 71
                4 -> 126
                5 -> 77
                else -> 39
            }
            charArray[charIndex] = (charArray[charIndex].code xor (xorKey xor keyMask)).toChar()
        }
        return String(charArray).intern()
    }
}
