/*
 * Converts ApplicationChannel to and from a structure of two strings, an application id at index 0
 * and a channel id at index 1. deserialize gathers both, tracking which arrived in a bit mask. It
 * then passes the mask to ApplicationChannel's four-argument constructor, which checks for missing
 * fields. serialize delegates to ApplicationChannel.write between beginStructure and endStructure.
 * The descriptor and its element names are drawn from a string table that is unscrambled at object
 * initialization.
 */
package com.jetbrains.toolbox.model

import com.jetbrains.toolbox.Marker
import c.b.KSerializer
import c.b.UnknownFieldException
import c.b.c.CompositeDecoder
import c.b.c.Decoder
import c.b.c.Encoder
import c.b.b.SerialDescriptor
import c.b.d.PluginGeneratedSerialDescriptor
import c.b.d.GeneratedSerializer
import c.b.d.StringSerializer

internal object StringPairSerializer : GeneratedSerializer<ApplicationChannel> {
    override fun deserialize(decoder: Decoder): ApplicationChannel {
        var seen = 0
        // Whether markers is null decides if the sequential result is accepted and how far the
        // index loop runs.
        val markers: Array<Marker>? = ToolboxItem.markers()
        var applicationId: String? = null
        var channelId: String? = null
        val inputRecord: CompositeDecoder = decoder.beginStructure(StringPairSerializer.descriptor)
        var done = false
        // The sequential path reads both strings by fixed index.
        if (inputRecord.decodeSequentially()) {
            applicationId = inputRecord.decodeStringElement(StringPairSerializer.descriptor, 0)
            channelId = inputRecord.decodeStringElement(StringPairSerializer.descriptor, 1)
            // All bits set tell the constructor that both fields were present.
            seen = Integer.MAX_VALUE
            // Without markers, the sequential values are kept but the index loop still runs.
            done = markers != null
        }
        if (!done) {
            elements@ while (true) {
                val index = inputRecord.decodeElementIndex(StringPairSerializer.descriptor)
                when (index) {
                    -1 -> break@elements

                    // The application id sets bit 1. With markers present the loop asks for the
                    // next index; otherwise it falls through to read the channel id directly.
                    0 -> {
                        applicationId = inputRecord.decodeStringElement(StringPairSerializer.descriptor, 0)
                        seen = seen or 1
                        if (markers != null) {
                            continue@elements
                        }
                    }

                    // Index 1 shares the channel-id read that follows the when.
                    1 -> {}

                    else -> throw UnknownFieldException(index)
                }
                // Reading the channel id sets bit 2 of the seen mask.
                channelId = inputRecord.decodeStringElement(StringPairSerializer.descriptor, 1)
                seen = seen or 2
                // Without markers, the loop ends after one channel id.
                if (markers == null) {
                    break@elements
                }
            }
        }

        inputRecord.endStructure(StringPairSerializer.descriptor)
        // The null marker selects the decoding constructor, which uses seen to detect absent
        // fields.
        return ApplicationChannel(seen, applicationId, channelId, null)
    }

    public override fun serialize(encoder: Encoder, value: ApplicationChannel) {
        val outputRecord = encoder.beginStructure(StringPairSerializer.descriptor)
        // ApplicationChannel.write must emit elements with the indices this descriptor declares.
        ApplicationChannel.write(value, outputRecord, StringPairSerializer.descriptor)
        outputRecord.endStructure(StringPairSerializer.descriptor)
    }

    // String table, unscrambled once when the object is initialized
    private val strings: Array<String> = run {
        val table = Array(6) { "" }
        var count = 0
        var source = ""
        var sourceLength = source.length
        var chunkLength = 26
        var position = -1
        var key = 3
        var secondPass = false
        while (true) {
            position++
            table[count++] = unscramble(key, toScrambledChars(source.substring(position, position + chunkLength)))
            position += chunkLength
            if (position < sourceLength) {
                chunkLength = source[position].code
            } else if (!secondPass) {
                source = ""
                sourceLength = source.length
                chunkLength = 10
                position = -1
                key = 20
                secondPass = true
            } else {
                break
            }
        }
        table
    }

    /**
     * The structure name is table entry 0. Element 0 takes entry 5 and element 1 takes entry 4,
     * and both are required.
     */
    override val descriptor: SerialDescriptor = run {
        val serialClassDesc =
            PluginGeneratedSerialDescriptor(strings[0], this, 2)
        serialClassDesc.addElement(strings[5], false)
        serialClassDesc.addElement(strings[4], false)
        serialClassDesc
    }

    public override fun childSerializers(): Array<KSerializer<*>> {
        // Both elements use StringSerializer, in descriptor index order.
        return arrayOf<KSerializer<*>>(StringSerializer, StringSerializer)
    }

    @JvmStatic
    private fun toScrambledChars(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            // Only a one-character chunk is first XORed with 'l'.
            chars[0] = (chars[0].code xor 'l'.code).toChar()
        }

        return chars
    }

    @JvmStatic
    private fun unscramble(key: Int, chars: CharArray): String {
        // Each character is XORed with the key combined with a mask picked by index % 7, and the
        // decoded string is then interned.
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 1
                1 -> 86
                2 -> 94
                3 -> 73
                4 -> 122
                5 -> 24
                else -> 108
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }

        return String(chars).intern()
    }
}
