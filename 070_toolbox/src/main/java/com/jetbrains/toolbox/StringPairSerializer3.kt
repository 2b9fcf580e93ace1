/*
 * Converts UpdateLocalApplication to and from a structure with two required string elements. The
 * init block fills a six-entry string table, then builds the descriptor from it: a serial name and
 * two element names at indices 0 and 1. serialize places UpdateLocalApplication.write between
 * beginStructure and endStructure. deserialize collects both strings and a bit mask of the ones
 * read, and hands them to UpdateLocalApplication's four-argument constructor.
 */
@file:OptIn(InternalSerializationApi::class)

package com.jetbrains.toolbox

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

/**
 * Auto generated serializer
 */
@Deprecated("This synthesized declaration should not be used directly", ReplaceWith(""), DeprecationLevel.HIDDEN)
object StringPairSerializer3 : GeneratedSerializer<UpdateLocalApplication> {
    private val strings: Array<String>
    override val descriptor: SerialDescriptor

    /**
     * Walks chunks whose lengths come from the character after each previous chunk. It starts with
     * length 7 and key 56, then processes one more block with length 0x16 and key 92 before
     * stopping.
     */
    init {
        // Decodes the string table.
        val result = arrayOfNulls<String>(6)
        var count = 0
        var data = ""
        var length = data.length
        var chunkLength = 7
        var offset = -1
        var key = 56
        var lastBlock = false
        while (true) {
            offset++
            result[count++] = decodeString(key, decodeChars(data.substring(offset, offset + chunkLength)))
            offset += chunkLength
            if (offset < length) {
                chunkLength = data[offset].code
                continue
            }
            if (lastBlock) {
                break
            }
            data = ""
            length = data.length
            chunkLength = 0x16
            offset = -1
            key = 92
            lastBlock = true
        }
        strings = result as Array<String>
        // Declares two elements, matching the indices 0 and 1 used in deserialize.
        val serialDesc = PluginGeneratedSerialDescriptor(strings[4], this, 2)
        serialDesc.addElement(strings[0], false)
        serialDesc.addElement(strings[2], false)
        descriptor = serialDesc
    }

    override fun serialize(output: Encoder, value: UpdateLocalApplication) {
        val serialDesc: SerialDescriptor = descriptor
        val d: CompositeEncoder = output.beginStructure(serialDesc)
        UpdateLocalApplication.write(value, d, serialDesc)
        d.endStructure(serialDesc)
    }

    override fun deserialize(input: Decoder): UpdateLocalApplication {
        val serialDesc: SerialDescriptor = descriptor
        var bitMask0 = 0
        var firstValue: String? = null
        var secondValue: String? = null
        val composite: CompositeDecoder = input.beginStructure(serialDesc)
        // When the format delivers elements in index order with none missing, both strings are
        // read directly.
        if (composite.decodeSequentially()) {
            firstValue = composite.decodeStringElement(serialDesc, 0)
            secondValue = composite.decodeStringElement(serialDesc, 1)
            // All bits set means both fields count as present.
            bitMask0 = Int.MAX_VALUE
        } else {
            while (true) {
                // Otherwise indices arrive in any order; a repeated index overwrites the earlier
                // string, and any index other than -1, 0 or 1 raises UnknownFieldException.
                when (val index = composite.decodeElementIndex(serialDesc)) {
                    -1 -> break
                    0 -> {
                        firstValue = composite.decodeStringElement(serialDesc, 0)
                        bitMask0 = bitMask0 or 1
                    }
                    1 -> {
                        secondValue = composite.decodeStringElement(serialDesc, 1)
                        bitMask0 = bitMask0 or 2
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        composite.endStructure(serialDesc)
        // The mask records which strings arrived; if only index 1 was read it is 2, and firstValue
        // stays null.
        return UpdateLocalApplication(bitMask0, firstValue, secondValue, null)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        // One String serializer per element, in index order.
        return arrayOf(String.serializer(), String.serializer())
    }

    private fun decodeChars(str: String): CharArray {
        val data = str.toCharArray()
        if (data.size < 2) {
            // A one-character chunk is xored with 0x60 before decodeString.
            data[0] = (data[0].code xor 0x60).toChar()
        }
        return data
    }

    private fun decodeString(key: Int, data: CharArray): String {
        for (index in data.indices) {
            // The masks repeat every 7 characters; at index 2 with key 56 a character is xored
            // with 56 xor 122 = 66.
            val mask = when (index % 7) {
                0 -> 17
                1 -> 100
                2 -> 122
                3 -> 68
                4 -> 82
                5 -> 119
                else -> 96
            }
            data[index] = (data[index].code xor (key xor mask)).toChar()
        }
        // Interning lets equal decoded strings share one instance.
        return String(data).intern()
    }
}
