/*
 * Converts ValueWrapper to and from a structure with one required element holding a
 * ConnectionInfo. The descriptor takes its serial name and element name from the strings table,
 * built when the object is initialized. Encoding delegates to ValueWrapper.writeSelf. Decoding
 * reads the element, sets bit 1 in seen1, and passes both to the ValueWrapper constructor, which
 * throws MissingFieldException when that bit is missing.
 */
@file:OptIn(InternalSerializationApi::class)
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox.model

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@Deprecated(
    message = "This synthesized declaration should not be used directly",
    replaceWith = ReplaceWith(expression = ""),
    level = DeprecationLevel.HIDDEN
)
object ValueWrapperSerializer : GeneratedSerializer<ValueWrapper> {
    // String table: two blocks of length-prefixed chunks, each block decoded with its own key
    @Suppress("UNCHECKED_CAST")
    private val strings: Array<String> = run {
        // The five slots are filled through pos, so the two blocks may produce at most five
        // chunks.
        val decoded = arrayOfNulls<String>(5)
        var pos = 0
        var data = ""
        var length = data.length
        var chunkLength = 7
        var index = -1
        var key = 4
        var lastBlock = false
        // Each chunk's length is the code of the character that ends the previous chunk. Starting
        // at index -1 with length 7, the first chunk is positions 0 to 6. The second block starts
        // with length 9 and key 52, and the loop ends when it is used up.
        while (true) {
            index++
            decoded[pos++] = decode(key, prepareChars(data.substring(index, index + chunkLength)))
            index += chunkLength
            if (index < length) {
                chunkLength = data[index].code
                continue
            }
            if (lastBlock) break
            data = ""
            length = data.length
            chunkLength = 9
            index = -1
            key = 52
            lastBlock = true
        }
        decoded as Array<String>
    }
    /**
     * The element is flagged not optional (false), which matches the ValueWrapper constructor
     * rejecting input where it is absent.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[4], this, 1).apply {
        addElement(strings[3], false)
    }

    override fun serialize(encoder: Encoder, value: ValueWrapper) {
        val serialDesc = descriptor;
        val output: CompositeEncoder = encoder.beginStructure(serialDesc)
        ValueWrapper.writeSelf(value, output, serialDesc);
        output.endStructure(serialDesc)
    }

    override fun deserialize(decoder: Decoder): ValueWrapper {

            var seen1: Int = 0
            var supersetions: ConnectionInfo? = null
            var input: CompositeDecoder = decoder.beginStructure(descriptor)
            // The sequential path uses the overload without a previous value and marks the element
            // as seen.
            if (input.decodeSequentially()) {
                supersetions = input.decodeSerializableElement(descriptor, 0, ConnectionInfoSerializer) as ConnectionInfo?
                seen1 = 0x7fffffff
            } else {
                // The only index accepted is 0, which sets bit 1. Any other index throws
                // UnknownFieldException, and a repeated element is passed its earlier value.
                while (true) {
                    val decodeElementIndex = input.decodeElementIndex(descriptor)
                    if (decodeElementIndex == -1) break
                    when (decodeElementIndex) {
                        0 -> {
                            supersetions = input.decodeSerializableElement(descriptor, 0, ConnectionInfoSerializer, supersetions) as ConnectionInfo?
                            seen1 = seen1 or 1
                        }
                        else -> throw UnknownFieldException(decodeElementIndex)
                    }
                }
            }
            input.endStructure(descriptor)

            // If element 0 never arrived, seen1 stays 0 and this constructor throws
            // MissingFieldException.
            return ValueWrapper(seen1, supersetions, null)
    }

    /**
     * This holds one entry, matching the single descriptor element.
     */
    override fun childSerializers(): Array<KSerializer<*>> =
        arrayOf(ConnectionInfoSerializer)

    override fun typeParametersSerializers(): Array<KSerializer<*>> =
        super.typeParametersSerializers()

    /**
     * A single-character chunk is XORed with 0x15; longer chunks are unchanged.
     */
    private fun prepareChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x15).toChar()
        }
        return chars
    }

    /**
     * Each character is XORed with key XOR a mask chosen by position mod 7. For example, with key
     * 4, position 0 uses 4 xor 16 = 20, as does position 7.
     */
    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 16
                1 -> 4
                2 -> 85
                3 -> 113
                4 -> 39
                5 -> 14
                else -> 21
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        // intern returns the pooled String, so repeated names share one instance.
        return String(chars).intern()
    }
}
