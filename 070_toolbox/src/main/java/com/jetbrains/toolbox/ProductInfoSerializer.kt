/*
 * Serializes ProductInfo as six required string elements and reads them back into a six-slot array
 * plus a presence bitmask. serialize hands the writing to ProductInfo.write. deserialize handles
 * both sequential decoders and decoders that report element indices, then passes the mask and the
 * six strings to the ProductInfo constructor. The descriptor and element names come from the
 * string table, which is declared first and so initialized before the descriptor.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
object ProductInfoSerializer : GeneratedSerializer<ProductInfo> {
    // Encrypted string table, decoded from two packed sources
    @Suppress("UNCHECKED_CAST")
    private val strings: Array<String> = run {
        val result = arrayOfNulls<String>(10)
        // Each packed source has its own key and first length. The count returned by the first
        // call places the second source's entries after it.
        val count = unpack(result, 0, "", 5, 106)
        unpack(result, count, "", 24, 66)
        result as Array<String>
    }

    /**
     * The six elements are all marked non-optional. Their indices 0–5 follow the addElement order,
     * which deserialize and childSerializers rely on.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[8], this, 6).apply {
        addElement(strings[5], false)
        addElement(strings[3], false)
        addElement(strings[2], false)
        addElement(strings[1], false)
        addElement(strings[9], false)
        addElement(strings[4], false)
    }

    /**
     * This keeps the interface's default result.
     */
    override fun typeParametersSerializers(): Array<KSerializer<*>> =
        super.typeParametersSerializers()

    override fun serialize(encoder: Encoder, value: ProductInfo) {
        val d = descriptor
        // ProductInfo.write must run between beginStructure and endStructure on the same
        // descriptor.
        val output = encoder.beginStructure(d)
        ProductInfo.write(value, output, d)
        output.endStructure(d)
    }

    override fun deserialize(decoder: Decoder): ProductInfo {
        val toolboxProps = ConfigReader.getDescriptors()
        var mask = 0
        // The array holds one slot per element index, and each slot stays null until that element
        // is read.
        val strArr = arrayOfNulls<String>(6)
        val d = descriptor
        val input = decoder.beginStructure(d)
        var finished = false
        // The sequential path reads all six elements in order and sets mask to Int.MAX_VALUE,
        // which has every low bit set. The index loop is then skipped only when getDescriptors
        // returns null.
        if (input.decodeSequentially()) {
            strArr[0] = input.decodeStringElement(d, 0)
            strArr[1] = input.decodeStringElement(d, 1)
            strArr[2] = input.decodeStringElement(d, 2)
            strArr[3] = input.decodeStringElement(d, 3)
            strArr[4] = input.decodeStringElement(d, 4)
            strArr[5] = input.decodeStringElement(d, 5)
            mask = Integer.MAX_VALUE
            finished = toolboxProps == null
        }
        // Each element read sets bit 1 shl index; for example, index 4 adds 0x10. A decoder result
        // of -1 ends the loop.
        while (!finished) {
            val index = input.decodeElementIndex(d)
            when (index) {
                -1 -> break
                0 -> {
                    strArr[0] = input.decodeStringElement(d, 0)
                    mask = mask or 1
                }
                1 -> {
                    strArr[1] = input.decodeStringElement(d, 1)
                    mask = mask or 2
                }
                2 -> {
                    strArr[2] = input.decodeStringElement(d, 2)
                    mask = mask or 4
                }
                3 -> {
                    strArr[3] = input.decodeStringElement(d, 3)
                    mask = mask or 8
                }
                4 -> {
                    strArr[4] = input.decodeStringElement(d, 4)
                    mask = mask or 0x10
                }
                5 -> {
                    strArr[5] = input.decodeStringElement(d, 5)
                    mask = mask or 0x20
                }
                else -> throw UnknownFieldException(index)
            }
            if (toolboxProps != null) {
                // With the guard set, all following elements are read as well and decoding stops
                for (next in index + 1..5) {
                    strArr[next] = input.decodeStringElement(d, next)
                    // If the loop first returns index 3, elements 4 and 5 are read here and the
                    // mask gains 0x10 and 0x20.
                    mask = mask or (1 shl next)
                }
                finished = true
            }
        }
        input.endStructure(d)
        // Strings that were never read are passed as null, and the mask tells the constructor
        // which ones were set.
        return ProductInfo(mask, strArr[0], strArr[1], strArr[2], strArr[3], strArr[4], strArr[5], null)
    }

    /**
     * The serializer order must match the descriptor's element order.
     */
    override fun childSerializers(): Array<KSerializer<*>> =
        arrayOf(String.serializer(), String.serializer(), String.serializer(), String.serializer(), String.serializer(), String.serializer())

    // Each chunk is prefixed by its length; the first length is given separately
    private fun unpack(target: Array<String?>, start: Int, packed: String, firstLength: Int, key: Int): Int {
        var count = start
        var chunkLength = firstLength
        var offset = -1
        while (true) {
            offset++
            target[count++] = decodeString(key, decodeChars(packed.substring(offset, offset + chunkLength)))
            offset += chunkLength
            if (offset >= packed.length) {
                return count
            }
            // The code of the character after a chunk gives the next chunk's length.
            chunkLength = packed[offset].code
        }
    }

    private fun decodeChars(s: String): CharArray =
        s.toCharArray().also { cs -> if (cs.size < 2) { cs[0] = (cs[0].code xor 7).toChar() } }

    private fun decodeString(key: Int, cs: CharArray): String {
        for (index in cs.indices) {
            // For example, with key 106 at index 2 the mask is 106 xor 111 = 5.
            val mask = key xor when (index % 7) {
                0 -> 89
                1 -> 98
                2 -> 111
                3 -> 98
                4 -> 88
                5 -> 19
                else -> 7
            }
            cs[index] = (cs[index].code xor mask).toChar()
        }
        // Interning returns the pooled instance for equal strings.
        return String(cs).intern()
    }
}
