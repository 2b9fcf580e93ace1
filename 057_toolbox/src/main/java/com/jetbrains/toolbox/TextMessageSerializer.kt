/*
 * Serializes and deserializes TextMessage as a structure with one required string element,
 * following the layout of a plugin-generated kotlinx.serialization serializer. The descriptor's
 * serial name and element name come from a string table that decodeStrings builds while the object
 * initializes. serialize hands the field writing to TextMessage.writeSelf inside a begin/end
 * structure pair. deserialize reads the single element either sequentially or by index, tracks
 * which fields arrived in a bitmask, and passes that mask with the text to the TextMessage
 * constructor.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
@Deprecated(
    message = "This synthesized declaration should not be used directly",
    replaceWith = ReplaceWith(""),
    level = DeprecationLevel.HIDDEN
)
object TextMessageSerializer : GeneratedSerializer<TextMessage> {

    /**
     * This must be declared above descriptor, because initializers run in order and descriptor
     * reads slots 1 and 4.
     */
    private val strings: Array<String?> = decodeStrings()

    override val descriptor: SerialDescriptor =
        PluginGeneratedSerialDescriptor(strings[1]!!, this, 1).apply {
            // The false flag marks the element as not optional, so formats expect it to be
            // present.
            addElement(strings[4]!!, false)
        }

    override fun serialize(encoder: Encoder, value: TextMessage) {
        val desc = descriptor
        val output = encoder.beginStructure(desc)
        // writeSelf writes element 0 into the composite output, and the surrounding beginStructure
        // and endStructure calls open and close the structure for the format.
        TextMessage.writeSelf(value, output, desc)
        output.endStructure(desc)
    }

    override fun deserialize(decoder: Decoder): TextMessage {
        val desc = descriptor
        var seen = 0
        var text: String? = null
        val input = decoder.beginStructure(desc)
        // When the format promises elements in declaration order, element 0 is read directly and
        // the mask is set to every bit, because all fields are then known to be present.
        if (input.decodeSequentially()) {
            text = input.decodeStringElement(desc, 0)
            seen = Int.MAX_VALUE
        } else {
            loop@ while (true) {
                // Otherwise indices arrive in any order until DECODE_DONE, and any index other
                // than 0 names a field that is not in the descriptor.
                when (val index = input.decodeElementIndex(desc)) {
                    CompositeDecoder.DECODE_DONE -> break@loop
                    0 -> {
                        text = input.decodeStringElement(desc, 0)
                        // Bit 0 records that the text arrived; for example, an input holding the
                        // text yields seen = 1, and an empty object leaves it 0 with text still
                        // null.
                        seen = seen or 1
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        input.endStructure(desc)
        // The third constructor argument is always null here; text is null if element 0 never
        // arrived.
        return TextMessage(seen, text, null)
    }

    override fun childSerializers(): Array<KSerializer<*>> {
        // There is one serializer per element, in descriptor order, so slot 0 is the String
        // serializer.
        return arrayOf<KSerializer<*>>(String.serializer())
    }

    // Rebuilds the string table from two length-prefixed encrypted blobs.
    private fun decodeStrings(): Array<String?> {
        val result = arrayOfNulls<String>(5)
        var count = 0
        var blob = ""
        var blobLength = blob.length
        var chunkLength = 7
        var index = -1
        var key = 83
        var lastBlob = false
        while (true) {
            index++
            result[count++] = decrypt(key, prepare(blob.substring(index, index + chunkLength)))
            index += chunkLength
            if (index < blobLength) {
                // The character after each chunk gives the length of the next chunk, and count
                // moves to the next of the five slots.
                chunkLength = blob[index].code
                continue
            }
            if (lastBlob) {
                return result
            }
            // The second pass starts on another blob, with its own first chunk length and key, and
            // returns once that blob is used up.
            blob = ""
            blobLength = blob.length
            chunkLength = 7
            index = -1
            key = 1
            lastBlob = true
        }
    }

    private fun prepare(text: String): CharArray {
        val chars = text.toCharArray()
        // Only chunks shorter than two characters get this extra XOR before decrypt.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x65).toChar()
        }
        return chars
    }

    private fun decrypt(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 24
                1 -> 83
                2 -> 64
                3 -> 114
                4 -> 126
                5 -> 46
                else -> 101
            }
            // The applied value is key xor mask, and the mask repeats every seven positions; with
            // key 83 at position 1 it is 83 xor 83 = 0, which leaves that character unchanged.
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        // The result is interned, so equal decoded names share one instance.
        return String(chars).intern()
    }
}
