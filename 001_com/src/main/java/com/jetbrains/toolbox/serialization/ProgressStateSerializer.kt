/*
 * Reads and writes ProgressState as a structure of four elements: a boolean, two strings and
 * another boolean. Object init decodes an eight-entry name table in two runs and builds the
 * descriptor from it. serialize hands the element writing to ProgressState.write$Self inside one
 * structure. deserialize gathers the values plus a seen-bit mask, and the ProgressState secondary
 * constructor checks that mask with requireSeen.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalSerializationApi::class)

package com.jetbrains.toolbox.serialization

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.BooleanSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

object ProgressStateSerializer : GeneratedSerializer<ProgressState> {
    override val descriptor: SerialDescriptor
    private val strings: Array<String>

    // Decodes the obfuscated string table, then builds the descriptor from it.
    init {
        // Eight slots. Both runs below start with a segment length of 7 but use different keys
        // (26, then 87), and the second run continues at the index where the first stopped.
        val decoded = arrayOfNulls<String>(8)
        var index = 0
        var packed = ""
        var packedLength = packed.length
        var segmentLength = 7
        // The pre-increment from -1 makes the first segment start at index 0. Each later length is
        // the char code that sits right after the previous segment.
        var position = -1
        while (true) {
            position++
            decoded[index++] =
                decryptString(26, toKeyChars(packed.substring(position, position + segmentLength)))
            position += segmentLength
            if (position < packedLength) {
                segmentLength = packed[position].code
            } else break
        }
        packed = ""
        packedLength = packed.length
        segmentLength = 7
        position = -1
        while (true) {
            position++
            decoded[index++] =
                decryptString(87, toKeyChars(packed.substring(position, position + segmentLength)))
            // Moving past the segment lands on the next length char, or on the end of the packed
            // text, which ends the run.
            position += segmentLength
            if (position < packedLength) {
                segmentLength = packed[position].code
            } else break
        }

        this.strings = decoded as Array<String>
        // The serial name is table entry 5. The count of 4 has to match the four addElement calls
        // and the four childSerializers.
        this.descriptor = PluginGeneratedSerialDescriptor(
            strings[5], this, 4
        ).apply {
            // Indices follow this order: 0 active, 1 progressId, 2 title, 3 indeterminate, the
            // same order used by write$Self and deserialize. No element is optional, so each one
            // has to be seen for requireSeen to pass.
            this.addElement(strings[6], false)
            this.addElement(strings[7], false)
            this.addElement(strings[1], false)
            this.addElement(strings[3], false)
        }
    }

    /**
     * Serializer types follow the descriptor order: boolean, string, string, boolean.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        BooleanSerializer, StringSerializer, StringSerializer, BooleanSerializer
    )
    override fun serialize(encoder: Encoder, value: ProgressState) {
        // write$Self writes into this composite encoder, so it has to run before endStructure.
        val output = encoder.beginStructure(descriptor)
        ProgressState.`write$Self`(value, output, descriptor)
        output.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): ProgressState {
        // The element loop below continues or stops depending on this value.
        val key = AppDescriptor.getKey()
        // Seen mask: bit 1 is active, 2 is progressId, 4 is title and 8 is indeterminate.
        var i = 0
        var active = false
        var progressId: String? = null
        var title: String? = null
        var indeterminate = false
        val input = decoder.beginStructure(descriptor)
        var finished = false
        if (input.decodeSequentially()) {
            active = input.decodeBooleanElement(descriptor, 0)
            progressId = input.decodeStringElement(descriptor, 1)
            title = input.decodeStringElement(descriptor, 2)
            indeterminate = input.decodeBooleanElement(descriptor, 3)
            // Int.MAX_VALUE marks every element as seen, so all four requireSeen checks pass.
            i = Int.MAX_VALUE
            // With a null key, finished stays false and the index loop below still runs.
            finished = key != null
        }
        if (!finished) {
            while (true) {
                val index = input.decodeElementIndex(descriptor)
                // -1 means the decoder has no more elements.
                if (index == -1) {
                    break
                }
                // Negative results other than -1, and indices above 3, are rejected here.
                if (index < 0 || index > 3) {
                    throw UnknownFieldException(index)
                }
                // With a null key there is no continue, so control falls through. For example,
                // index 1 reads progressId, then title, then indeterminate, and then leaves the
                // loop at the break.
                if (index == 0) {
                    active = input.decodeBooleanElement(descriptor, 0)
                    i = i or 1
                    if (key != null) {
                        continue
                    }
                }
                if (index <= 1) {
                    progressId = input.decodeStringElement(descriptor, 1)
                    i = i or 2
                    if (key != null) {
                        continue
                    }
                }
                if (index <= 2) {
                    title = input.decodeStringElement(descriptor, 2)
                    i = i or 4
                    if (key != null) {
                        continue
                    }
                }
                // Reached for index 3, or by fall-through from a lower index when key is null.
                indeterminate = input.decodeBooleanElement(descriptor, 3)
                i = i or 8
                if (key == null) {
                    break
                }
            }
        }
        input.endStructure(descriptor)
        // active and indeterminate default to false and unread strings stay null, but requireSeen
        // in the constructor throws for any element whose bit is clear in i.
        return ProgressState(i, active, progressId, title, indeterminate, null)
    }

    /**
     * Uses the interface default; ProgressState takes no type arguments.
     */
    override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()

    /**
     * Only a one-char segment is changed, by XORing its char with 0x79. An empty segment throws at
     * index 0.
     */
    private fun toKeyChars(string: String): CharArray {
        val toCharArray = string.toCharArray()
        if (toCharArray.size < 2) {
            val c = toCharArray[0]
            toCharArray[0] = (c.code xor 0x79).toChar()
        }
        return toCharArray
    }

    /**
     * XORs each char with i xor k, with k chosen by position mod 7. For example, position 6 keeps
     * the default k = 121, and with i = 26 the mask is 26 xor 121 = 99.
     */
    private fun decryptString(i: Int, charArray: CharArray): String {
        val length = charArray.size
        var i2 = 0
        while (true) {
            if (length <= i2) {
                // The decoded text is interned, so repeated names share one instance.
                return String(charArray).intern()
            }
            val c = charArray[i2]
            var k = 121
            when (i2 % 7) {
                0 -> k = 73
                1 -> k = 4
                2 -> k = 52
                3 -> k = 76
                4 -> k = 84
                5 -> k = 5
            }
            charArray[i2] = (c.code xor (i xor k)).toChar()
            i2++
        }
    }
}
