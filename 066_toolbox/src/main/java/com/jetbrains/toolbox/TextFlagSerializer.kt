/*
 * Turns a MarkFavoriteMessage into a two-element structure and back through the
 * kotlinx.serialization generated-serializer interface: a string at index 0 and a boolean at index
 * 1. The init block first rebuilds its names from packed parts into strings, and only then builds
 * descriptor from them, so the serial name and element names exist only once that step has
 * finished. serialize hands the element writes to MarkFavoriteMessage.write inside one structure.
 * deserialize reads the elements into locals, records which ones it saw in a bitmask, and passes
 * both to the MarkFavoriteMessage constructor.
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

object TextFlagSerializer : GeneratedSerializer<MarkFavoriteMessage> {
    /**
     * Filled once in init; this object reads only slots 1, 3 and 4, all of them while building
     * descriptor.
     */
    private val strings: Array<String>

    /**
     * Assigned in init after strings, so it cannot exist before the names are decoded.
     */
    override val descriptor: SerialDescriptor

    /**
     * beginStructure and endStructure must wrap the writes in this order, with the same descriptor
     * for both.
     */
    override fun serialize(encoder: Encoder, value: MarkFavoriteMessage) {
        val h = encoder.beginStructure(descriptor)
        MarkFavoriteMessage.write(value, h, descriptor)
        h.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): MarkFavoriteMessage {
        // Read once; whether it is null decides if the index loop below keeps going after each
        // element.
        val es = ApplicationStrings.decodedStrings
        // Bitmask of elements seen: bit 1 for index 0 and bit 2 for index 1, so reading both gives
        // 3.
        var i = 0
        var str: String? = null
        var z2 = false

        val desc = descriptor
        val g = decoder.beginStructure(desc)

        var done = false
        if (g.decodeSequentially()) {
            str = g.decodeStringElement(desc, 0)
            z2 = g.decodeBooleanElement(desc, 1)
            // Sequential decoding sets every bit rather than tracking each element on its own.
            i = Int.MAX_VALUE
            // The index loop is skipped only when decodedStrings is null.
            done = es == null
        }
        if (!done) {
            loop@ while (true) {
                // -1 is CompositeDecoder.DECODE_DONE; any index other than 0 or 1 throws
                // UnknownFieldException.
                val b2 = g.decodeElementIndex(desc)
                when (b2) {
                    -1 -> break@loop
                    0 -> {
                        str = g.decodeStringElement(desc, 0)
                        i = i or 1
                        // With decodedStrings null, the loop asks for the next index instead of
                        // reading the boolean here.
                        if (es == null) {
                            continue@loop
                        }
                    }
                    1 -> {
                    }
                    else -> throw UnknownFieldException(b2)
                }
                // Reached for index 1, and also right after index 0 when decodedStrings is
                // non-null.
                z2 = g.decodeBooleanElement(desc, 1)
                i = i or 2
                if (es != null) {
                    break@loop
                }
            }
        }

        // Closes the structure opened above before the message is built from the collected values.
        g.endStructure(desc)
        return MarkFavoriteMessage(i, str, z2, null)
    }

    /**
     * The order must match the element indices: StringSerializer for index 0 and BooleanSerializer
     * for index 1.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(StringSerializer, BooleanSerializer)
    }

    init {
        // The encoded names are stored as length-prefixed parts in two blocks with different keys
        val decoded = arrayOfNulls<String>(6)
        // Next free slot in decoded; each decoded part fills one slot.
        var count = 0
        var packed = ""
        var packedLength = packed.length
        // The first part of the first block is 7 chars long and uses key 56; every later part
        // takes its length from the char just before it.
        var partLength = 7
        var key = 56
        var lastBlock = false
        // Starts at -1 so the increment at the top of the loop lands on 0; after that, the same
        // increment steps past the length char.
        var offset = -1
        while (true) {
            offset++
            decoded[count++] = decodeString(key, decodeChars(packed.substring(offset, offset + partLength)))
            offset += partLength
            // A char remains, and its code is the length of the next part.
            if (offset < packedLength) {
                partLength = packed[offset].code
                continue
            }
            if (lastBlock) {
                break
            }
            // The second block begins with an 11-char part decoded with key 77, and it is the last
            // block.
            packed = ""
            packedLength = packed.length
            partLength = 11
            key = 77
            lastBlock = true
            offset = -1
        }
        // The cast to a non-null array holds only if the loop filled every slot.
        @Suppress("UNCHECKED_CAST")
        strings = decoded as Array<String>

        // Serial name strings[1], with two required elements: strings[4] at index 0 and strings[3]
        // at index 1, matching childSerializers.
        descriptor = run {
            val h = PluginGeneratedSerialDescriptor(strings[1], this, 2)
            h.addElement(strings[4], false)
            h.addElement(strings[3], false)
            h
        }
    }

    /**
     * Only a one-character part gets this extra XOR with 113 before decodeString runs.
     */
    private fun decodeChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 113).toChar()
        }
        return chars
    }

    /**
     * XORs each char with the key mixed with a mask that repeats every 7 positions; with key 56,
     * index 0 uses 56 xor 3 = 59, and index 7 uses the same value. intern returns the JVM's shared
     * instance of the result.
     */
    private fun decodeString(key: Int, chars: CharArray): String {
        var index = 0
        val length = chars.size

        while (index < length) {
            chars[index] = (chars[index].code xor (key xor when (index % 7) {
                0 -> 3
                1 -> 18
                2 -> 28
                3 -> 89
                4 -> 10
                5 -> 19
                else -> 113
            })).toChar()
            ++index
        }

        return String(chars).intern()
    }
}
