/*
 * Converts ChannelList to and from a structure with two elements, each a list of
 * ApplicationChannel values handled by ArrayListSerializer(ApplicationChannelSerializer). The
 * serial name and the element names come from the strings table, which is filled when the object
 * is initialized; the descriptor is declared after it, so it reads a table that is already
 * complete. Encoding passes the field writes to ChannelList.write between beginStructure and
 * endStructure. Decoding gathers the elements into locals, records each one read in the seen1
 * bitmask, and hands both to the ChannelList constructor.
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
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

@Deprecated(
    message = "This synthesized declaration should not be used directly",
    replaceWith = ReplaceWith(expression = ""),
    level = DeprecationLevel.HIDDEN
)
object ListPairSerializer : GeneratedSerializer<ChannelList> {
    // String table: two blocks of length-prefixed chunks, each block decoded with its own key
    @Suppress("UNCHECKED_CAST")
    private val strings: Array<String> = run {
        // Each decoded chunk goes into the next slot through pos. The two blocks together must
        // therefore produce at most six chunks, and the final cast assumes every slot was filled.
        val decoded = arrayOfNulls<String>(6)
        var pos = 0
        var data = ""
        var length = data.length
        var chunkLength = 5
        var index = -1
        var key = 17
        var lastBlock = false
        // Each pass first steps index past the length character and decodes chunkLength
        // characters. It then reads the character right after the chunk, whose code is the next
        // chunk's length. For example, with chunkLength 5 and index -1, the first chunk covers
        // positions 0 to 4 and position 5 holds the next length. When a block runs out, the second
        // block is loaded with its own first length and key, and the loop ends after that block.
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
            chunkLength = 6
            index = -1
            key = 123
            lastBlock = true
        }
        decoded as Array<String>
    }
    /**
     * The true flags make both elements optional, so a missing element is not an error at decode
     * time. The order of addElement calls fixes indices 0 and 1, which deserialize relies on.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[1], this, 2).apply {
        addElement(strings[0], true)
        addElement(strings[4], true)
    }

    override fun serialize(encoder: Encoder, value: ChannelList) {
        val serialDesc = descriptor;
        // ChannelList.write receives this same descriptor, so its element indices match those read
        // back in deserialize.
        val output: CompositeEncoder = encoder.beginStructure(serialDesc)
        ChannelList.write(value, output, serialDesc);
        output.endStructure(serialDesc)
    }

    override fun deserialize(decoder: Decoder): ChannelList {

            var seen1: Int = 0
            var endws: List<ApplicationChannel>? = null
            var brs: List<ApplicationChannel>? = null
            var input: CompositeDecoder = decoder.beginStructure(descriptor)
            // In sequential mode the format supplies every element in descriptor order. Both lists
            // are read directly, and seen1 is set to all bits so the constructor treats each field
            // as present.
            if (input.decodeSequentially()) {
                endws = input.decodeSerializableElement(descriptor, 0, ArrayListSerializer(ApplicationChannelSerializer), null) as List<ApplicationChannel>?
                brs = input.decodeSerializableElement(descriptor, 1, ArrayListSerializer(ApplicationChannelSerializer), null) as List<ApplicationChannel>?
                seen1 = 0x7fffffff
            } else {
                // Indices arrive in any order until -1 ends the structure. Element 0 sets bit 1
                // and element 1 sets bit 2; any other index raises UnknownFieldException. The
                // earlier value is passed in, so a repeated element is merged by the list
                // serializer rather than simply replaced.
                while (true) {
                    val decodeElementIndex = input.decodeElementIndex(descriptor)
                    if (decodeElementIndex == -1) break
                    when (decodeElementIndex) {
                        0 -> {
                            endws = input.decodeSerializableElement(descriptor, 0, ArrayListSerializer(ApplicationChannelSerializer), endws) as List<ApplicationChannel>?
                            seen1 = seen1 or 1
                        }
                        1 -> {
                            brs = input.decodeSerializableElement(descriptor, 1, ArrayListSerializer(ApplicationChannelSerializer), brs) as List<ApplicationChannel>?
                            seen1 = seen1 or 2
                        }
                        else -> throw UnknownFieldException(decodeElementIndex)
                    }
                }
            }
            // endStructure must follow the last read so the format can finish consuming the
            // structure.
            input.endStructure(descriptor)

            // seen1 tells the constructor which fields were present, and the trailing null fills
            // the serialization constructor marker parameter.
            return ChannelList(seen1, endws, brs, null)
    }

    /**
     * The entries follow descriptor index order, one list serializer per element.
     */
    override fun childSerializers(): Array<KSerializer<*>> =
        arrayOf(ArrayListSerializer(ApplicationChannelSerializer),
                ArrayListSerializer(ApplicationChannelSerializer))

    override fun typeParametersSerializers(): Array<KSerializer<*>> =
        super.typeParametersSerializers()

    /**
     * Only a chunk of one character is changed here, by XOR with 0x12, before decode runs; longer
     * chunks pass through unchanged.
     */
    private fun prepareChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x12).toChar()
        }
        return chars
    }

    /**
     * Each character is XORed with key XOR a mask picked by position mod 7, so the pattern repeats
     * every seven characters. For example, with key 17, positions 0 and 7 both use 17 xor 77 = 92.
     */
    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 77
                1 -> 5
                2 -> 72
                3 -> 6
                4 -> 117
                5 -> 4
                else -> 18
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        // intern returns the pooled instance, so equal names decoded here share one String object.
        return String(chars).intern()
    }
}
