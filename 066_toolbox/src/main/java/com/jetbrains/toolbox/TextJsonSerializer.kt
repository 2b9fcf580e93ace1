/*
 * Turns an OpenProjectMessage into a two-element structure and back for kotlinx.serialization: a
 * string at index 0 and a JsonObject at index 1. The init block rebuilds its names from packed
 * parts before it creates descriptor, so descriptor depends on that decoding having already run.
 * serialize delegates the element writes to OpenProjectMessage.write, bracketed by beginStructure
 * and endStructure. deserialize gathers both values and a presence bitmask, then builds the
 * message from them, with JsonObjectSerializer handling the nested object.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectSerializer

object TextJsonSerializer : GeneratedSerializer<OpenProjectMessage> {
    /**
     * Set once in init; only slots 1, 4 and 5 are read here, all of them for descriptor.
     */
    private val strings: Array<String>

    /**
     * Assigned after strings in init, because its names come from that array.
     */
    override val descriptor: SerialDescriptor

    /**
     * The same descriptor opens and closes the structure around OpenProjectMessage.write.
     */
    override fun serialize(encoder: Encoder, value: OpenProjectMessage) {
        val h = encoder.beginStructure(descriptor)
        OpenProjectMessage.write(value, h, descriptor)
        h.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): OpenProjectMessage {
        // Read once; if it is null, the loop keeps reading indices until DECODE_DONE.
        val es = ApplicationStrings.decodedStrings
        // Presence bitmask: 1 marks index 0 and 2 marks index 1, so both together give 3.
        var i = 0
        var str: String? = null
        var jsonObject: JsonObject? = null

        val descriptor2 = descriptor
        val b = decoder.beginStructure(descriptor2)
        var done = false
        if (b.decodeSequentially()) {
            str = b.decodeStringElement(descriptor2, 0)
            jsonObject = b.decodeSerializableElement(descriptor2, 1, JsonObjectSerializer)
            // The sequential path claims every element at once by setting all bits.
            i = Int.MAX_VALUE
            // The loop below still runs after sequential decoding unless decodedStrings is null.
            done = es == null
        }
        if (!done) {
            loop@ while (true) {
                // -1 ends the loop as DECODE_DONE; an index outside 0 and 1 throws
                // UnknownFieldException.
                val b2 = b.decodeElementIndex(descriptor2)
                when (b2) {
                    -1 -> break@loop
                    0 -> {
                        str = b.decodeStringElement(descriptor2, 0)
                        i = i or 1
                        // When decodedStrings is null, the string alone is consumed for index 0.
                        if (es == null) {
                            continue@loop
                        }
                    }
                    1 -> {
                    }
                    else -> throw UnknownFieldException(b2)
                }
                // The earlier jsonObject goes in as the previous value, so a repeated index 1
                // starts from what was read before; the sequential path passes none.
                jsonObject = b.decodeSerializableElement(descriptor2, 1, JsonObjectSerializer, jsonObject)
                i = i or 2
                if (es != null) {
                    break@loop
                }
            }
        }

        // Every element read must finish before the structure is closed.
        b.endStructure(descriptor2)
        return OpenProjectMessage(i, str, jsonObject, null)
    }

    /**
     * JsonObjectSerializer sits at index 1 so that it lines up with the JsonObject element.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(StringSerializer, JsonObjectSerializer)
    }

    init {
        // The encoded names are stored as length-prefixed parts in two blocks with different keys
        val decoded = arrayOfNulls<String>(6)
        // Counts the parts decoded so far and also serves as the write position in decoded.
        var count = 0
        var packed = ""
        var packedLength = packed.length
        // The first part of block one is 7 chars long with key 18; each length char after a part
        // sets the next part's size.
        var partLength = 7
        var key = 18
        var lastBlock = false
        // The -1 start lets the top-of-loop increment reach 0; later, that increment jumps over
        // the length char.
        var offset = -1
        while (true) {
            offset++
            decoded[count++] = decodeString(key, decodeChars(packed.substring(offset, offset + partLength)))
            offset += partLength
            // Characters remain in the block, so the char at offset gives the next length.
            if (offset < packedLength) {
                partLength = packed[offset].code
                continue
            }
            // After the second block there is nothing left to read.
            if (lastBlock) {
                break
            }
            // The second block starts with a 13-char part and uses key 45.
            packed = ""
            packedLength = packed.length
            partLength = 13
            key = 45
            lastBlock = true
            offset = -1
        }
        // Non-null only if every one of the six slots was written.
        @Suppress("UNCHECKED_CAST")
        strings = decoded as Array<String>

        // Serial name strings[4]; the required elements are strings[5] at index 0 and strings[1]
        // at index 1, in the same order as childSerializers.
        descriptor = run {
            val descriptor2 = PluginGeneratedSerialDescriptor(strings[4], this, 2)
            descriptor2.addElement(strings[5], false)
            descriptor2.addElement(strings[1], false)
            descriptor2
        }
    }

    /**
     * A part of length 1 gets one extra XOR with 117 before decodeString.
     */
    private fun decodeChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 117).toChar()
        }
        return chars
    }

    /**
     * Each char is XORed with the key combined with a per-position value cycling every 7 chars;
     * with key 18, index 0 uses 18 xor 91 = 73. The result is interned, so equal names share one
     * instance.
     */
    private fun decodeString(key: Int, chars: CharArray): String {
        var index = 0
        val length = chars.size

        while (index < length) {
            chars[index] = (chars[index].code xor (key xor when (index % 7) {
                0 -> 91
                1 -> 19
                2 -> 71
                3 -> 87
                4 -> 53
                5 -> 47
                else -> 117
            })).toChar()
            ++index
        }

        return String(chars).intern()
    }
}
