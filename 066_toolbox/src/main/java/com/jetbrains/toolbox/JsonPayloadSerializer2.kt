/*
 * Serializes and deserializes FusEvent as a structure of three elements: two strings followed by a
 * JsonObject. The serial name and the element names come from a private string table that is built
 * once, when the object is initialized. serialize opens a structure and hands it to
 * FusEvent.writeFields. deserialize reads the elements by index, records each one it sees in a bit
 * mask, and passes the mask and the values to the FusEvent constructor. SerializerRegistry pairs
 * this object with FusEvent in its sealed serializer.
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
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectSerializer

object JsonPayloadSerializer2 : GeneratedSerializer<FusEvent> {
    // Decodes the string table from two length-prefixed parts, each with its own key.
    private val strings: Array<String> = run {
        // Has seven slots, and each pass of the loop fills the next one, so the chunks in both
        // parts together must number seven at most.
        val arr = arrayOfNulls<String>(7)
        var arrIndex = 0
        var buffer = ""
        // Only the first chunk of a part has a fixed length; every later length is read from the
        // character just before its chunk.
        var nextChunk = 4
        var index = -1
        var xorSeed = 75
        var secondPart = false

        while (true) {
            index += 1
            // Incrementing index first steps over that length character, so the chunk starts right
            // after it.
            arr[arrIndex++] = decode(xorSeed, prepare(buffer.substring(index, index + nextChunk)))
            index += nextChunk
            if (index < buffer.length) {
                // For example, a character with code 5 at position 10 makes the next pass decode
                // positions 11 through 15.
                nextChunk = buffer[index].code
                continue
            }
            if (secondPart) {
                break
            }
            // Switches to the second part, which has its own first length (8) and its own seed
            // (25), and then stops after that part's last chunk.
            buffer = ""
            nextChunk = 8
            index = -1
            xorSeed = 25
            secondPart = true
        }

        // The unchecked cast depends on the loop having written all seven slots.
        @Suppress("UNCHECKED_CAST")
        arr as Array<String>
    }

    /**
     * The elements are added in the order 0, 1, 2, which is the order deserialize and
     * childSerializers use.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[5], JsonPayloadSerializer2, 3).apply {
        addElement(strings[4], false)
        addElement(strings[2], false)
        addElement(strings[0], false)
    }

    override fun serialize(encoder: Encoder, value: FusEvent) {
        val output = encoder.beginStructure(descriptor)
        FusEvent.writeFields(value, output, descriptor)
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): FusEvent {
        // Only compared with null; its value decides how the loop below ends.
        val stateMap = SerializableBase.getDecodedStrings()
        val serialDesc = descriptor
        var stateFlag = 0
        var param1: String? = null
        var param2: String? = null
        var param3: JsonObject? = null
        val input = decoder.beginStructure(serialDesc)

        // The element loop's exits depend on whether getDecodedStrings() returned a table.
        var continueDecoding = true
        // In sequential mode all three elements are read in order, and Int.MAX_VALUE sets every
        // presence bit.
        if (input.decodeSequentially()) {
            param1 = input.decodeStringElement(serialDesc, 0)
            param2 = input.decodeStringElement(serialDesc, 1)
            param3 = input.decodeSerializableElement(serialDesc, 2, JsonObjectSerializer)
            stateFlag = Int.MAX_VALUE
            // When the table is non-null, the indexed loop still runs after the sequential read.
            continueDecoding = stateMap != null
        }
        if (continueDecoding) {
            decoding@ while (true) {
                val fieldGroup = input.decodeElementIndex(serialDesc)
                // Index 2 goes straight to the JsonObject read. Index 0 falls through to the
                // element 1 read, and index 1 starts there. With a table, an index of 0 therefore
                // reads elements 0, 1 and 2 and then leaves the loop. Without one, each index
                // reads only its own element.
                if (fieldGroup != 2) {
                    when (fieldGroup) {
                        -1 -> break@decoding
                        0 -> {
                            param1 = input.decodeStringElement(serialDesc, 0)
                            stateFlag = stateFlag or 1
                            if (stateMap == null) {
                                continue@decoding
                            }
                        }
                        1 -> Unit
                        else -> throw UnknownFieldException(fieldGroup)
                    }
                    param2 = input.decodeStringElement(serialDesc, 1)
                    stateFlag = stateFlag or 2
                    if (stateMap == null) {
                        continue@decoding
                    }
                }
                // The earlier param3 is passed as the old value for the JsonObject serializer.
                param3 = input.decodeSerializableElement(serialDesc, 2, JsonObjectSerializer, param3)
                stateFlag = stateFlag or 4
                if (stateMap != null) {
                    break@decoding
                }
            }
        }

        input.endStructure(serialDesc)
        // Bits 1, 2 and 4 mark elements 0, 1 and 2. If only elements 0 and 2 arrived, stateFlag is
        // 1 or 4, which is 5.
        return FusEvent(stateFlag, param1, param2, param3, null)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        // Must list the serializers in the same order as the descriptor's elements.
        return arrayOf(StringSerializer, StringSerializer, JsonObjectSerializer)
    }

    /**
     * Only a one-character chunk is changed (its character is XORed with 59); longer chunks pass
     * through unchanged.
     */
    private fun prepare(chunk: String): CharArray {
        val charArray = chunk.toCharArray()
        if (charArray.size < 2) {
            charArray[0] = (charArray[0].code xor 59).toChar()
        }
        return charArray
    }

    /**
     * Each character is XORed with currentSeed xor a mask that repeats every seven positions. For
     * example, with seed 75, position 8 uses mask 101, so the key is 46. The result is interned.
     */
    private fun decode(currentSeed: Int, charArray: CharArray): String {
        for (i in charArray.indices) {
            val mask = when (i % 7) {
                0 -> 92
                1 -> 101
                2 -> 80
                3 -> 80
                4 -> 56
                5 -> 4
                else -> 59
            }
            charArray[i] = (charArray[i].code xor (currentSeed xor mask)).toChar()
        }
        return String(charArray).intern()
    }
}
