/*
 * Serializes PairHolder as a two-element structure: an optional string at index 0 and an optional
 * StringPair3 at index 1, with the pair handled by StringPairSerializer4. The init block fills a
 * six-entry string table and builds the descriptor from entries 0, 3 and 2. serialize hands the
 * writing to PairHolder.write. deserialize reads the elements, records which ones arrived in a bit
 * mask, and passes the mask and values to PairHolder's four-argument constructor. The null-ness of
 * FlowGuard.token() decides which exits the read loops take.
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

object PairHolderSerializer : GeneratedSerializer<PairHolder> {
    private val strings: Array<String>
    override val descriptor: SerialDescriptor

    init {
        // Builds the string table from the encoded blobs
        strings = Array<String>(6) { "" }
        var stringIndex = 0
        var origin = ""
        var originLength = origin.length
        var shifter = 26
        var baseIndex = -1
        // Each pass takes shifter chars after baseIndex, decodes them with startIndex as the key,
        // and stores the result in the next table slot. The char just after a chunk gives the next
        // chunk's length. When the first source runs out while i is -1, the loop switches to a
        // second source with length 7 and key 21. In that phase (i == 0), running out ends the
        // whole loop.
        l1@ while (true) {
            var startIndex = 87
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
                    shifter = 7
                    baseIndex = -1
                }
                startIndex = 21
                baseIndex++
                shiftedString = origin.substring(baseIndex, baseIndex + shifter)
                i = 0
            }
        }
        // Two elements, each added with isOptional = true, so the descriptor does not require
        // either one to be present.
        val serialClassDesc = PluginGeneratedSerialDescriptor(strings[0], this, 2)
        serialClassDesc.addElement(strings[3], true)
        serialClassDesc.addElement(strings[2], true)
        descriptor = serialClassDesc
    }

    /**
     * Uses the interface default; PairHolder has no type parameters to report.
     */
    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }

    /**
     * endStructure must come after PairHolder.write has emitted every element into the same
     * composite encoder.
     */
    override fun serialize(encoder: Encoder, obj: PairHolder) {
        val beginStructure = encoder.beginStructure(descriptor)
        PairHolder.write(obj, beginStructure, descriptor)
        beginStructure.endStructure(descriptor)
    }

    /**
     * i is a presence mask: bit 1 for index 0 and bit 2 for index 1. Sequential mode sets it to
     * Int.MAX_VALUE, which has every bit set. Example: input holding only the string field yields
     * i = 1.
     */
    override fun deserialize(decoder: Decoder): PairHolder {
        var i = 0
        var str: String? = null
        var pair: StringPair3? = null
        // The token is read once, before decoding starts. It is used only as a null check that
        // picks whether each loop exits or continues.
        val strArr = FlowGuard.token()
        val beginStructure = decoder.beginStructure(descriptor)
        l1@ do {
            if (beginStructure.decodeSequentially()) {
                str = beginStructure.decodeNullableSerializableElement(descriptor, 0, StringSerializer)
                pair = beginStructure.decodeNullableSerializableElement(descriptor, 1, StringPairSerializer4)
                i = Int.MAX_VALUE
                if (strArr != null) break@l1
            }
            l2@ while (true) {
                val decodeElementIndex = beginStructure.decodeElementIndex(descriptor)
                // -1 is CompositeDecoder.DECODE_DONE, meaning the structure has no more elements.
                if (decodeElementIndex == -1) break@l2
                when (decodeElementIndex) {
                    0 -> {
                        str = beginStructure.decodeNullableSerializableElement(descriptor, 0, StringSerializer, str)
                        i = i or 1
                        if (strArr != null) continue@l2
                    }
                    // Index 1 does nothing inside the when and falls through to the pair read
                    // below it.
                    1 -> {}
                    else -> throw UnknownFieldException(decodeElementIndex)
                }
                // The pair read so far is passed as previousValue, so a repeated element is
                // decoded with the earlier value available.
                pair = beginStructure.decodeNullableSerializableElement(descriptor, 1, StringPairSerializer4, pair)
                i = i or 2
                if (strArr == null) break@l2
            }
        } while (false)
        beginStructure.endStructure(descriptor)
        // The fourth constructor argument, the serialization marker, is passed as null.
        return PairHolder(i, str, pair, null)
    }

    /**
     * Order must match the element indices: 0 is a nullable string and 1 is a nullable
     * StringPair3.
     */
    override fun childSerializers(): Array<KSerializer<*>> =
        arrayOf<KSerializer<*>>(StringSerializer.nullable, StringPairSerializer4.nullable)

    /**
     * Copies the input. Only when it holds fewer than two chars is the first one XORed with 35;
     * otherwise the chars are unchanged.
     */
    private fun decodeChars(string: String): CharArray {
        val workingCharArray = string.toCharArray()
        if (workingCharArray.size < 2) {
            val workingChar = workingCharArray[0]
            workingCharArray[0] = (workingChar.toInt() xor 35).toChar()
        }
        return workingCharArray
    }

    /**
     * XORs each char in place with cannon XOR a key chosen by index mod 7, then interns the
     * result. Example: with cannon 87, index 0 uses 87 xor 30 = 73; with cannon 21 it uses 21 xor
     * 30 = 11.
     */
    private fun decodeString(cannon: Int, workingArray: CharArray): String {
        var workingIndex = 0
        val workingArrayLength = workingArray.size
        while (workingArrayLength > workingIndex) {
            val notString: Int = when (workingIndex % 7) {
                0 -> 30
                1 -> 33
                2 -> 107
                3 -> 118
                4 -> 96
                5 -> 110
                else -> {
                    val x = 35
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
