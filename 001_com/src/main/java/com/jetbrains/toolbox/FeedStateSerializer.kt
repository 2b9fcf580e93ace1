/*
 * Reads and writes ItemWrapper as a structure with exactly one element, a ServerEndpoint handled
 * by ServerEndpointSerializer. The descriptor takes its serial name and element name from the
 * string table, so `strings` must be declared, and therefore initialized, before `descriptor`.
 * serialize opens the structure, hands the field writing to ItemWrapper.writeWrapper, and closes
 * it. deserialize accepts both sequential and index-driven decoders and passes a presence bitmask,
 * the decoded endpoint and null to the ItemWrapper constructor.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@Deprecated(message = "This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN)
object FeedStateSerializer : GeneratedSerializer<ItemWrapper> {
    // String table kept encoded in the class and decoded once at class load.
    private val strings: Array<String> = decodeStrings()

    /**
     * The third argument declares one element; strings[3] becomes the serial name of the whole
     * structure.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[3], this, 1).apply {
        // The false flag marks the single element as not optional.
        addElement(strings[0], false)
    }

    override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()

    override fun serialize(encoder: Encoder, value: ItemWrapper) {
        val output = encoder.beginStructure(descriptor)
        ItemWrapper.writeWrapper(value, output, descriptor)
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): ItemWrapper {
        val desc = descriptor
        val composite = decoder.beginStructure(desc)
        var seen1 = 0
        var obj: ServerEndpoint? = null
        // Sequential mode means the decoder delivers every element in order, so no index loop is
        // needed and the mask is set to all bits instead of bit 0 alone.
        if (composite.decodeSequentially()) {
            obj = composite.decodeSerializableElement(desc, 0, ServerEndpointSerializer)
            seen1 = Int.MAX_VALUE
        } else {
            loop@ while (true) {
                when (val index = composite.decodeElementIndex(desc)) {
                    -1 -> {
                        break@loop
                    }
                    0 -> {
                        // The previous value is passed in so a repeated index 0 is decoded against
                        // what was already read.
                        obj = composite.decodeSerializableElement(desc, 0, ServerEndpointSerializer, obj)
                        // Bit 0 records that element 0 appeared; the mask goes to the ItemWrapper
                        // constructor as its first argument.
                        seen1 = seen1 or 0x00000001
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        composite.endStructure(desc)
        return ItemWrapper(seen1, obj, null)
    }

    override fun childSerializers(): Array<KSerializer<*>> = arrayOf<KSerializer<*>>(ServerEndpointSerializer)

    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
        val out = arrayOfNulls<String>(5)
        // The second segment continues writing at the index the first one returned, so together
        // they fill the five slots in order.
        val count = decodeSegment("", 12, 63, out, 0)
        decodeSegment("", 24, 10, out, count)
        return out as Array<String>
    }

    // Each chunk is prefixed by a char holding its length; the first chunk's length is given.
    private fun decodeSegment(data: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
        var count = start
        var length = firstLength
        var pos = 0
        while (true) {
            // Each chunk is cut from the data, then passes through prepare and decode before being
            // stored in the next slot.
            out[count++] = decode(key, prepare(data.substring(pos, pos + length)))
            pos += length
            if (pos >= data.length) return count
            // After a chunk, the next char's code gives the length of the following chunk, and
            // that char is skipped.
            length = data[pos].code
            pos++
        }
    }

    private fun prepare(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            // Only one-character chunks get this extra XOR before the main pass.
            chars[0] = (chars[0].code xor 0x4c).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The mask cycles through seven values by character position, and each char is XORed
            // with the key combined with that mask.
            val mask = when (index % 7) {
                0 -> 122
                1 -> 75
                2 -> 50
                3 -> 15
                4 -> 77
                5 -> 76
                else -> 76
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        // Interning makes equal decoded strings share one instance.
        return String(chars).intern()
    }
}
