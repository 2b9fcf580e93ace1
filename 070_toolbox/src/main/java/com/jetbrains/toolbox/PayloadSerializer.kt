/*
 * Serializes and deserializes ToggleSetting as a two-element structure: a boolean at index 0 and a
 * string at index 1. The descriptor takes its serial name and element names from the strings
 * table. That table is built once when the object is initialized, and it is declared before the
 * descriptor so it is filled first. serialize hands the element writing to ToggleSetting.write.
 * deserialize records which elements it saw in a bitmask and passes that mask, with the decoded
 * values, to the ToggleSetting constructor.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.BooleanSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

/**
 * Serializer for [ToggleSetting] with a boolean and a string element.
 */
@Deprecated(
    message = "This synthesized declaration should not be used directly",
    replaceWith = ReplaceWith(""),
    level = DeprecationLevel.HIDDEN
)
object PayloadSerializer : GeneratedSerializer<ToggleSetting> {
    // Decoded once: each segment holds length-prefixed entries, the first entry's length is given
    private val strings: Array<String> = {
        var array = arrayOfNulls<String>(6)
        var count = 0

        var currentOffset = "".length
        var c = 7

        var m = -1

        while (true) {
            m++
            val x = "".substring(m, m + c)
            // Each segment of c characters is XORed character by character with y combined with a
            // key chosen by position modulo 7, then interned and stored in the next array slot.
            array[count++] = {
                var y = 2
                var q = x.toCharArray()
                if (q.size < 2) {
                    q[0] = (q[0].toInt() xor 10).toChar()
                }
                for (n in q.indices) {
                    q[n] = (q[n].toInt() xor (y xor when (n % 7) {
                        0 -> 124
                        1 -> 111
                        2 -> 91
                        3 -> 58
                        4 -> 83
                        5 -> 69
                        else -> 10
                    })).toChar()
                }
                String(q).intern()
            }()
            m += c
            if (m >= currentOffset) break
            // The character at the new offset gives the length of the next segment, so segments
            // must be read strictly in order.
            c = ""[m].code
        }


        currentOffset = "".length

        c = 5

        m = -1
        while (true) {
            m++
            val x2 = "".substring(m, m + c)
            array[count++] = {
                var y = 17
                var q = x2.toCharArray()
                if (q.size < 2) {
                    q[0] = (q[0].toInt() xor 10).toChar()
                }
                for (n in q.indices) {
                    q[n] = (q[n].toInt() xor (y xor when (n % 7) {
                        0 -> 124
                        1 -> 111
                        2 -> 91
                        3 -> 58
                        4 -> 83
                        5 -> 69
                        else -> 10
                    })).toChar()
                }
                String(q).intern()
            }()
            m += c
            if (m >= currentOffset) break
            c = ""[m].code
        }
        array as Array<String>
    }()

    /**
     * Declares exactly two required elements (optional = false); their indices must match those
     * used in deserialize and the order of childSerializers.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(strings[2], this, 2).apply {
        addElement(strings[5], false)
        addElement(strings[3], false)
    }


    /**
     * Element writing must happen between beginStructure and endStructure on the same descriptor;
     * endStructure closes the structure in the output.
     */
    override fun serialize(encoder: Encoder, value: ToggleSetting) {
        val descriptor = descriptor
        var compositeOutput = encoder.beginStructure(descriptor)
        ToggleSetting.write(value, compositeOutput, descriptor)
        compositeOutput.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): ToggleSetting {
        val descriptor = descriptor
        var seenMask = 0
        var enabled = false
        var text: String? = null
        val compositeInput = decoder.beginStructure(descriptor)
        // A sequential decoder promises every element in index order, so both are read directly
        // and the mask is set to Int.MAX_VALUE to mark all bits as seen.
        if (compositeInput.decodeSequentially()) {
            enabled = compositeInput.decodeBooleanElement(descriptor, 0)
            text = compositeInput.decodeStringElement(descriptor, 1)
            seenMask = Int.MAX_VALUE
        } else {
            // Otherwise indices arrive in any order until the decoder returns -1; index 0 sets bit
            // 1 and index 1 sets bit 2, so input holding only the string yields mask 2 with
            // enabled left false.
            loop@ while (true) {
                when (val index = compositeInput.decodeElementIndex(descriptor)) {
                    -1 -> break@loop
                    0 -> {
                        enabled = compositeInput.decodeBooleanElement(descriptor, 0)
                        seenMask = seenMask or 1
                    }
                    1 -> {
                        text = compositeInput.decodeStringElement(descriptor, 1)
                        seenMask = seenMask or 2
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        compositeInput.endStructure(descriptor)
        // The mask lets the constructor tell which fields were absent; text is still null here if
        // element 1 never appeared.
        return ToggleSetting(seenMask, enabled, text, null)
    }

    /**
     * Order must match element indices: the boolean serializer for index 0, the string serializer
     * for index 1.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(BooleanSerializer, StringSerializer)
    }
}
