/*
 * Serializes StringPair3 as a two-element structure of required strings, key at index 0 and value
 * at index 1. The init block fills a six-entry string table, then builds the descriptor with the
 * class name from entry 4 and element names from entries 1 and 2. serialize delegates the writing
 * to StringPair3.write. deserialize collects both strings and a presence mask, then hands them to
 * StringPair3's constructor, which rejects a missing field. PairHolderSerializer uses this object
 * for its nested pair.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalSerializationApi::class)

package com.jetbrains.toolbox.serialization

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

object StringPairSerializer4 : GeneratedSerializer<StringPair3> {
    private val strings: Array<String>
    override val descriptor: SerialDescriptor

    init {
        // Builds the string table from the encoded blobs
        strings = Array<String>(6) { "" }
        var stringIndex = 0
        var origin = ""
        var originLength = origin.length
        var shifter = 5
        var baseIndex = -1
        l1@ while (true) {
            // The first source is read in chunks starting at length 5 with key 3. Once it is
            // exhausted, the loop switches to a second source starting at length 26 with key 105.
            // In that second phase, running out ends the loop.
            var startIndex = 3
            baseIndex++
            var shiftedString = origin.substring(baseIndex, baseIndex + shifter)
            var i = -1
            while (true) {
                val adjustedString = decodeChars(shiftedString)
                val decodedString = decodeString(startIndex, adjustedString)
                if (i == 0) {
                    strings[stringIndex++] = decodedString
                    baseIndex += shifter
                    if (baseIndex < originLength) {
                        shifter = origin.get(baseIndex).toInt()
                    } else {
                        break@l1
                    }
                } else {
                    strings[stringIndex++] = decodedString
                    baseIndex += shifter
                    if (baseIndex < originLength) {
                        shifter = origin.get(baseIndex).toInt()
                        continue@l1
                    }
                    origin = ""
                    originLength = origin.length
                    shifter = 26
                    baseIndex = -1
                }
                startIndex = 105
                baseIndex++
                shiftedString = origin.substring(baseIndex, baseIndex + shifter)
                i = 0
            }
        }
        // false marks both elements as required, so a missing key or value surfaces as
        // MissingFieldException from the StringPair3 constructor.
        val serialClassDesc = PluginGeneratedSerialDescriptor(strings[4], this, 2)
        serialClassDesc.addElement(strings[1], false)
        serialClassDesc.addElement(strings[2], false)
        descriptor = serialClassDesc
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }

    /**
     * endStructure must follow StringPair3.write so that both elements land inside the opened
     * structure.
     */
    override fun serialize(encoder: Encoder, obj: StringPair3) {
        val beginStructure = encoder.beginStructure(descriptor)
        StringPair3.write(obj, beginStructure, descriptor)
        beginStructure.endStructure(descriptor)
    }

    /**
     * str1 holds the key, i holds the value, and i2 is the presence mask (bit 1 for key, bit 2 for
     * value). Example: input with both fields gives i2 = 3.
     */
    override fun deserialize(decoder: Decoder): StringPair3 {
        var str1: String? = null
        var i: String? = null
        val strArr = FlowGuard.token()
        var i2 = 0
        val beginStructure = decoder.beginStructure(descriptor)
        l1@ do {
            if (beginStructure.decodeSequentially()) {
                // Sequential decoding reads both elements in order with no index lookups, and
                // marks every mask bit by setting Int.MAX_VALUE.
                str1 = beginStructure.decodeStringElement(descriptor, 0)
                i = beginStructure.decodeStringElement(descriptor, 1)
                i2 = Int.MAX_VALUE
                if (strArr != null) break@l1
            }
            l2@ while (true) {
                val decodeElementIndex = beginStructure.decodeElementIndex(descriptor)
                // -1 is CompositeDecoder.DECODE_DONE: no further elements remain in the structure.
                if (decodeElementIndex == -1) break@l2
                when (decodeElementIndex) {
                    0 -> {
                        str1 = beginStructure.decodeStringElement(descriptor, 0)
                        i2 = i2 or 1
                        if (strArr != null) continue@l2
                    }
                    // Index 1 does nothing inside the when and falls through to the shared value
                    // read below it.
                    1 -> {}
                    else -> throw UnknownFieldException(decodeElementIndex)
                }
                i = beginStructure.decodeStringElement(descriptor, 1)
                i2 = i2 or 2
                if (strArr == null) break@l2
            }
        } while (false)
        beginStructure.endStructure(descriptor)
        // If either mask bit is missing, the constructor throws MissingFieldException instead of
        // building a half-filled pair.
        return StringPair3(i2, str1, i, null)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        // Both entries are the non-null StringSerializer, in index order, matching the two
        // required string elements.
        return arrayOf<KSerializer<*>>(StringSerializer, StringSerializer)
    }

    /**
     * Copies the input. Only when it holds fewer than two chars is the first one XORed with 78;
     * otherwise the chars are unchanged.
     */
    private fun decodeChars(string: String): CharArray {
        val workingCharArray = string.toCharArray()
        if (workingCharArray.size < 2) {
            val workingChar = workingCharArray[0]
            workingCharArray[0] = (workingChar.toInt() xor 78).toChar()
        }
        return workingCharArray
    }

    /**
     * XORs each char in place with cannon XOR a key chosen by index mod 7, then interns the
     * result. Example: with cannon 3, index 0 uses 3 xor 51 = 48.
     */
    private fun decodeString(cannon: Int, workingArray: CharArray): String {
        var workingIndex = 0
        val workingArrayLength = workingArray.size
        while (workingArrayLength > workingIndex) {
            val notString: Int = when (workingIndex % 7) {
                0 -> 51
                1 -> 104
                2 -> 1
                3 -> 45
                4 -> 85
                5 -> 127
                else -> {
                    val x = 78
                    x
                }
            }
            val workingChar = workingArray[workingIndex].toInt()
            workingArray[workingIndex] = (workingChar xor (cannon xor notString)).toChar()
            workingIndex += 1
        }
        val androidString = String(workingArray)
        return androidString.intern()
    }
}
