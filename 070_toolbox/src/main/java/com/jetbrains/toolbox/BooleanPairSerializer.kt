/*
 * Converts BooleanPair to and from a kotlinx.serialization structure of two boolean elements. The
 * init block first rebuilds a six-slot string table from packed character data and takes the
 * serial name and both element names from it, so the descriptor exists before any call. serialize
 * and deserialize share that one descriptor. Writing is handed to BooleanPair.writeSelf between
 * beginStructure and endStructure. Reading gathers the two values and a bit mask of the elements
 * seen, and passes them all to the BooleanPair constructor.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.jetbrains.toolbox

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.BooleanSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@OptIn(InternalSerializationApi::class)
object BooleanPairSerializer : GeneratedSerializer<BooleanPair> {
    override val descriptor: SerialDescriptor

    private val strings: Array<String>

    init {
        // Decodes the obfuscated string table in two passes
        val parcel = arrayOfNulls<String>(6)
        var index = 0
        var data = ""
        var dataLength = data.length
        var chunkLength = 8
        var pos = -1
        var key = 107
        var secondPart = false
        // Chunks are read length-first: pos steps over the length char, chunkLength chars are
        // decoded into the next slot, and the code of the char after them gives the next length.
        // With chunkLength 8 and pos -1, chars 0 to 7 are decoded and pos lands on 8.
        while (true) {
            pos++
            parcel[index++] = decryptString(key, toXorChars(data.substring(pos, pos + chunkLength)))
            pos += chunkLength
            if (pos < dataLength) {
                chunkLength = data[pos].code
                continue
            }
            if (secondPart) {
                break
            }
            // The second pass starts a new source with its own first length and key, but index
            // keeps counting, so its strings fill the later slots of the same array.
            data = ""
            dataLength = data.length
            chunkLength = 10
            pos = -1
            key = 122
            secondPart = true
        }
        strings = parcel as Array<String>
        val desc = PluginGeneratedSerialDescriptor(strings[2], this, 2)
        // The order of these calls fixes the indexes deserialize uses: strings[0] becomes element
        // 0 and strings[4] element 1, both marked not optional.
        desc.addElement(strings[0], false)
        desc.addElement(strings[4], false)
        descriptor = desc
    }

    override fun serialize(encoder: Encoder, value: BooleanPair) {
        val desc = descriptor
        val output = encoder.beginStructure(desc)
        BooleanPair.writeSelf(value, output, desc)
        output.endStructure(desc)
    }

    override fun deserialize(decoder: Decoder): BooleanPair {
        val desc = descriptor
        var endStructure = 0
        var selectAt0242 = false
        var selectOnCorrectAnswer = false
        val input = decoder.beginStructure(desc)
        // A sequential decoder yields elements in declaration order, so both are read at once and
        // Int.MAX_VALUE marks every element as seen.
        if (input.decodeSequentially()) {
            selectAt0242 = input.decodeBooleanElement(desc, 0)
            selectOnCorrectAnswer = input.decodeBooleanElement(desc, 1)
            endStructure = Int.MAX_VALUE
        } else {
            // Otherwise each element read sets its bit, 1 for index 0 and 2 for index 1. Input
            // holding only index 1 gives mask 2 and leaves the first value false. Index -1 ends
            // the loop, and any other index throws UnknownFieldException.
            loop@ while (true) {
                when (val userDefinedElementId = input.decodeElementIndex(desc)) {
                    -1 -> break@loop
                    0 -> {
                        selectAt0242 = input.decodeBooleanElement(desc, 0)
                        endStructure = endStructure or 1
                    }
                    1 -> {
                        selectOnCorrectAnswer = input.decodeBooleanElement(desc, 1)
                        endStructure = endStructure or 2
                    }
                    else -> throw UnknownFieldException(userDefinedElementId)
                }
            }
        }
        input.endStructure(desc)
        return BooleanPair(endStructure, selectAt0242, selectOnCorrectAnswer, null)
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> {
        return super.typeParametersSerializers()
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf<KSerializer<*>>(BooleanSerializer, BooleanSerializer)
    }

    /**
     * Only a chunk shorter than two chars is changed, by XOR with 7, and the same array is
     * returned.
     */
    private fun toXorChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 7).toChar()
        }
        return chars
    }

    /**
     * Each char is XORed with key xor a mask picked by its index mod 7, so the masks repeat every
     * 7 chars. With key 107, index 8 uses mask 10, so the char is XORed with 107 xor 10 = 97.
     */
    private fun decryptString(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 64
                1 -> 10
                2 -> 72
                3 -> 114
                4 -> 57
                5 -> 84
                else -> 7
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
