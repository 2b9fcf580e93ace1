/*
 * Hand-written kotlinx.serialization serializer that treats ConfirmDialogContent as a structure of
 * four string elements. The serial name and the element names come from a string table built once,
 * when the object is initialized. serialize hands the element writing to
 * ConfirmDialogContent.writeSelf. deserialize reads the elements itself and passes the constructor
 * a bitmask showing which elements arrived. WrappedNodeSerializer uses this object to serialize
 * its single element.
 */
package com.jetbrains.toolbox.serialization

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@OptIn(InternalSerializationApi::class)
object FourFieldSerializer : GeneratedSerializer<ConfirmDialogContent> {
    /**
     * This must be initialized before descriptor, because the descriptor's initializer indexes
     * into it and property initializers run in declaration order.
     */
    private val strings: Array<String> = decodeStrings()

    /**
     * Four required elements are declared. Their order here fixes element indices 0 to 3, which
     * deserialize matches on, so reordering the addElement calls changes which field each name
     * fills.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[4], this, 4).apply {
        addElement(strings[2], false)
        addElement(strings[5], false)
        addElement(strings[6], false)
        addElement(strings[3], false)
    }

    /**
     * One String serializer per element, in descriptor order.
     */
    override fun childSerializers(): Array<KSerializer<*>> =
        arrayOf(String.serializer(), String.serializer(), String.serializer(), String.serializer())

    /**
     * beginStructure and endStructure must bracket writeSelf so the format opens and closes the
     * object around the elements.
     */
    override fun serialize(encoder: Encoder, value: ConfirmDialogContent) {
        val serialDescriptor = descriptor
        val output = encoder.beginStructure(serialDescriptor)
        ConfirmDialogContent.writeSelf(value, output, serialDescriptor)
        output.endStructure(serialDescriptor)
    }

    override fun deserialize(decoder: Decoder): ConfirmDialogContent {
        val serialDescriptor = descriptor
        // Bit n is set when element n is decoded (first = 1, second = 2, third = 4, fourth = 8).
        // For example, seeing only the first and third elements gives 5.
        var seen = 0
        var first: String? = null
        var second: String? = null
        var third: String? = null
        var fourth: String? = null
        val input = decoder.beginStructure(serialDescriptor)
        // In sequential mode the format delivers every element in index order, so each one is read
        // once and Int.MAX_VALUE marks all of them present.
        if (input.decodeSequentially()) {
            first = input.decodeStringElement(serialDescriptor, 0)
            second = input.decodeStringElement(serialDescriptor, 1)
            third = input.decodeStringElement(serialDescriptor, 2)
            fourth = input.decodeStringElement(serialDescriptor, 3)
            seen = Int.MAX_VALUE
        } else {
            loop@ while (true) {
                // -1 is CompositeDecoder.DECODE_DONE and ends the loop; any index above 3 is
                // rejected.
                when (val index = input.decodeElementIndex(serialDescriptor)) {
                    -1 -> break@loop
                    0 -> {
                        first = input.decodeStringElement(serialDescriptor, 0)
                        seen = seen or 1
                    }
                    1 -> {
                        second = input.decodeStringElement(serialDescriptor, 1)
                        seen = seen or 2
                    }
                    2 -> {
                        third = input.decodeStringElement(serialDescriptor, 2)
                        seen = seen or 4
                    }
                    3 -> {
                        fourth = input.decodeStringElement(serialDescriptor, 3)
                        seen = seen or 8
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        input.endStructure(serialDescriptor)
        // Elements that never arrived stay null, and the seen mask tells the constructor which
        // ones were present. The final null fills the marker parameter.
        return ConfirmDialogContent(seen, first, second, third, fourth, null)
    }
}

// Strings are kept XOR-encoded; each blob holds length-prefixed chunks.
private fun decodeStrings(): Array<String> {
    // Eight slots, filled by two consecutive runs; the second run starts at the index the first
    // one returns.
    val result = Array(8) { "" }
    val next = decodeChunks("", 5, 14, result, 0)
    decodeChunks("", 12, 44, result, next)
    return result
}

private fun decodeChunks(blob: String, firstLength: Int, key: Int, target: Array<String>, start: Int): Int {
    var index = start
    var chunkLength = firstLength
    // Starting at -1 lets the pre-increment land on 0 for the first chunk and step past the length
    // char for later chunks.
    var position = -1
    while (true) {
        position++
        target[index++] = decodeString(key, blob.substring(position, position + chunkLength))
        position += chunkLength
        if (position >= blob.length) {
            return index
        }
        chunkLength = blob[position].code
    }
}

/**
 * Each char is XORed with key xor a mask chosen by its index mod 7, so the masks repeat every
 * seven chars; a one-char chunk gets an extra XOR first. Interning makes equal results share one
 * instance.
 */
private fun decodeString(key: Int, chunk: String): String {
    val chars = chunk.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x7b).toChar()
    }
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 62
            1 -> 43
            2 -> 114
            3 -> 84
            4 -> 65
            5 -> 59
            else -> 123
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
